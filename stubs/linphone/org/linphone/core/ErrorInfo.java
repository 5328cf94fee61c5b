// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public class ErrorInfo {
    private final int protocolCode;

    ErrorInfo(int protocolCode) {
        this.protocolCode = protocolCode;
    }

    public int getProtocolCode() {
        return protocolCode;
    }
}
