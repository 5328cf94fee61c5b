// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private boolean enabled = true;

    PayloadType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }
}
