// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public class Call {
    public enum State {
        Idle,
        IncomingReceived,
        IncomingEarlyMedia,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        End,
        Error,
        Released
    }

    public enum Dir {
        Outgoing,
        Incoming
    }

    private final long nativePointer = Core.nextPointer();
    final Core core;
    final boolean incoming;
    private final Address remoteAddress;
    /** State last reported to the listeners. */
    private State state = State.Idle;
    /** State the call reaches once every queued step has been reported. */
    State target = State.Idle;
    /** Bumped when the call is ended; queued steps of an older generation are dropped. */
    int generation;
    CallParams currentParams;
    CallParams remoteParams;
    private AudioDevice outputAudioDevice;
    private Object nativeVideoWindowId;

    Call(Core core, boolean incoming, Address remoteAddress, CallParams currentParams, CallParams remoteParams) {
        this.core = core;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.currentParams = currentParams;
        this.remoteParams = remoteParams;
    }

    void setState(State state) {
        this.state = state;
    }

    private boolean ringing() {
        return incoming
            && (state == State.IncomingReceived || state == State.IncomingEarlyMedia)
            && target == state;
    }

    private boolean established() {
        return (state == State.Connected || state == State.StreamsRunning)
            && (target == State.Connected || target == State.StreamsRunning);
    }

    public long getNativePointer() {
        return nativePointer;
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return incoming ? Dir.Incoming : Dir.Outgoing;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallParams getRemoteParams() {
        return remoteParams == null ? null : new CallParams(remoteParams);
    }

    public CallParams getCurrentParams() {
        return new CallParams(currentParams);
    }

    public int acceptWithParams(CallParams params) {
        if (!ringing()) return -1;
        core.accept(this, params == null ? core.createCallParams(null) : new CallParams(params));
        return 0;
    }

    /**
     * The reason argument is ignored here and the call is only ended, unlike the SDK, which
     * declines with that reason.
     */
    public int decline(Reason reason) {
        if (!ringing()) return -1;
        core.endCall(this, "Call declined");
        return 0;
    }

    public int terminate() {
        if (target == State.End || target == State.Error || target == State.Released) return -1;
        core.endCall(this, "Call terminated");
        return 0;
    }

    public int update(CallParams params) {
        if (params == null || !established()) return -1;
        core.renegotiate(this, new CallParams(params));
        return 0;
    }

    /**
     * The digit is only recorded with StubPbx, unlike the SDK, which sends it to the remote side.
     */
    public int sendDtmf(char digit) {
        if (!established()) return -1;
        StubPbx.recordDtmf(digit);
        return 0;
    }

    /**
     * Only stores the device; unlike the SDK, no audio is rerouted.
     */
    public void setOutputAudioDevice(AudioDevice device) {
        this.outputAudioDevice = device;
    }

    public void setNativeVideoWindowId(Object windowId) {
        this.nativeVideoWindowId = windowId;
    }
}
