// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    private boolean debugMode;
    private String debugTag;

    private Factory() {
    }

    public static Factory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enabled, String tag) {
        this.debugMode = enabled;
        this.debugTag = tag;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    /** "user@host", "host" or "[ipv6]" forms, optionally prefixed by sip: or sips:; null when invalid. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm,
                                   String domain) {
        return new AuthInfo(username, passwd, domain);
    }

    public VideoDefinition createVideoDefinition(int width, int height) {
        return new VideoDefinition(width, height);
    }
}
