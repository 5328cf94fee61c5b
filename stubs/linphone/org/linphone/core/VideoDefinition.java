// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public class VideoDefinition {
    final int width;
    final int height;

    VideoDefinition(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
