// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed, Refreshing
}
