// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

/**
 * Keeps only the encryption and video settings, while the real SDK's call params also hold audio,
 * recording and many other options.
 */
public class CallParams {
    private MediaEncryption mediaEncryption;
    private boolean videoEnabled;
    private boolean cameraEnabled = true;
    private MediaDirection videoDirection = MediaDirection.SendRecv;

    CallParams(MediaEncryption mediaEncryption) {
        this.mediaEncryption = mediaEncryption;
    }

    CallParams(CallParams other) {
        mediaEncryption = other.mediaEncryption;
        videoEnabled = other.videoEnabled;
        cameraEnabled = other.cameraEnabled;
        videoDirection = other.videoDirection;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    public void setMediaEncryption(MediaEncryption mediaEncryption) {
        this.mediaEncryption = mediaEncryption;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    public MediaDirection getVideoDirection() {
        return videoDirection;
    }

    public void setVideoDirection(MediaDirection videoDirection) {
        this.videoDirection = videoDirection;
    }
}
