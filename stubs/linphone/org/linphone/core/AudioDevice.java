// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public class AudioDevice {
    public enum Type {
        Earpiece, Speaker
    }

    private final Type type;

    AudioDevice(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
