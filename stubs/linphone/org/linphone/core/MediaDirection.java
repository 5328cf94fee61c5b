// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public enum MediaDirection {
    Inactive, SendRecv
}
