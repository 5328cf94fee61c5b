// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
