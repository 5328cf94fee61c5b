// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

/**
 * Keeps only the identity, the server and the register flag, while the real SDK's account params
 * hold many more settings.
 */
public class AccountParams {
    private Address identityAddress;
    private Address serverAddress;
    private boolean registerEnabled = true;

    AccountParams() {
    }

    AccountParams(AccountParams other) {
        identityAddress = other.identityAddress;
        serverAddress = other.serverAddress;
        registerEnabled = other.registerEnabled;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public Address getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(Address serverAddress) {
        this.serverAddress = serverAddress;
    }

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public void setRegisterEnabled(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }
}
