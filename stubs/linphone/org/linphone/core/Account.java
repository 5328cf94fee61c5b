// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

public class Account {
    private final long nativePointer = Core.nextPointer();
    final AccountParams params;
    /** The core this account was added to, or null. */
    Core core;
    /** Bumped by every registration attempt or clear; queued steps of an older attempt are dropped. */
    int generation;
    /** A registration attempt is queued and has not reached Ok/Failed yet. */
    boolean pending;
    private RegistrationState state = RegistrationState.None;
    private ErrorInfo errorInfo = new ErrorInfo(0);

    Account(AccountParams params) {
        this.params = params;
    }

    void setState(RegistrationState state, int protocolCode) {
        this.state = state;
        this.errorInfo = new ErrorInfo(protocolCode);
    }

    public long getNativePointer() {
        return nativePointer;
    }

    public RegistrationState getState() {
        return state;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void refreshRegister() {
        Core owner = core;
        if (owner != null) owner.register(this);
    }
}
