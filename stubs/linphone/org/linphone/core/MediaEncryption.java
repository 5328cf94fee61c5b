// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public enum MediaEncryption {
    None, SRTP
}
