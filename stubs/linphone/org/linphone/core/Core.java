// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Core {
    private static final AtomicLong POINTERS = new AtomicLong(0x7a000000L);
    private static final String[] VIDEO_DEVICES = {
        "FrontFacingCamera", "BackFacingCamera", "StaticImage: Static picture"
    };

    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private Account defaultAccount;

    private boolean micEnabled = true;
    private boolean echoCancellationEnabled;
    private boolean noiseSuppressionEnabled;
    private boolean audioAdaptiveJittcompEnabled = true;
    private int audioJittcomp = 60;
    private int videoJittcomp = 60;
    private boolean ipv6Enabled;
    private boolean dnsSearchEnabled;
    private boolean dnsSrvEnabled;
    private MediaEncryption mediaEncryption = MediaEncryption.None;
    private boolean mediaEncryptionMandatory;
    private boolean videoDisplayEnabled = true;
    private boolean videoCaptureEnabled = true;
    private boolean videoPreviewEnabled;
    private Object nativeVideoWindowId;
    private Object nativePreviewWindowId;
    private VideoDefinition preferredVideoDefinition = new VideoDefinition(640, 480);
    private String userAgentName;
    private String userAgentVersion;
    private String videoDevice = VIDEO_DEVICES[0];

    private final AudioDevice earpiece = new AudioDevice(AudioDevice.Type.Earpiece);
    private final AudioDevice speaker = new AudioDevice(AudioDevice.Type.Speaker);
    private AudioDevice outputAudioDevice = earpiece;
    private PayloadType[] audioPayloadTypes = {
        new PayloadType("opus"), new PayloadType("PCMU"), new PayloadType("PCMA")
    };
    private final PayloadType[] videoPayloadTypes = {new PayloadType("H264"), new PayloadType("VP8")};

    Core() {
    }

    static long nextPointer() {
        return POINTERS.addAndGet(16);
    }

    /** Every listener callback goes through the main looper, never inside the caller's call. */
    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    // ---- lifecycle and listeners ----

    public void addListener(CoreListenerStub listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    /**
     * In this stub, start opens no network transport: it enrols the core with StubPbx, which ring
     * and hangup search, then runs the simulated registration for each added account.
     */
    public void start() {
        if (started) return;
        started = true;
        StubPbx.coreStarted(this);
        for (Account account : accounts) register(account);
    }

    public void stop() {
        if (!started) return;
        started = false;
        StubPbx.coreStopped(this);
        for (Call call : calls) {
            if (call.target != Call.State.End && call.target != Call.State.Error
                && call.target != Call.State.Released) {
                endCall(call, "Call terminated");
            }
        }
        for (Account account : accounts) clearRegistration(account);
    }

    // ---- accounts and registration ----

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return params == null ? null : new Account(new AccountParams(params));
    }

    public int addAccount(Account account) {
        if (account == null || account.core != null) return -1;
        account.core = this;
        accounts.add(account);
        register(account);
        return 0;
    }

    public void removeAccount(Account account) {
        if (account == null || !accounts.remove(account)) return;
        clearRegistration(account);
        account.core = null;
        if (defaultAccount == account) defaultAccount = null;
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        this.defaultAccount = account;
    }

    public void addAuthInfo(AuthInfo info) {
        if (info == null) return;
        for (AuthInfo existing : authInfos) {
            if (same(existing.username, info.username) && same(existing.domain, info.domain)) {
                authInfos.remove(existing);
            }
        }
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    /** Progress, then Ok or Failed as the PBX decides from the stored password. */
    void register(Account account) {
        // Unlike the real SDK, which sends a SIP REGISTER, this stub decides the outcome locally:
        // StubPbx.authenticate compares the AuthInfo password with the stub.pbx.extensions
        // property, giving 401 for a wrong password and 404 for an unknown extension, both
        // reported as Failed.
        if (!started || account.core != this || !account.params.isRegisterEnabled()) return;
        final int generation = ++account.generation;
        account.pending = true;
        post(() -> {
            if (account.generation == generation) {
                reportRegistration(account, RegistrationState.Progress, 0, "Registration in progress");
            }
        });
        post(() -> {
            if (account.generation != generation) return;
            account.pending = false;
            Address identity = account.params.getIdentityAddress();
            String username = identity == null ? null : identity.getUsername();
            int code = StubPbx.authenticate(username, passwordFor(username, identity));
            if (code == 200) {
                reportRegistration(account, RegistrationState.Ok, 0, "Registration successful");
            } else {
                reportRegistration(account, RegistrationState.Failed, code,
                    code == 404 ? "Not Found" : "Unauthorized");
            }
        });
    }

    private void clearRegistration(Account account) {
        RegistrationState state = account.getState();
        boolean active = account.pending
            || (state != RegistrationState.None && state != RegistrationState.Cleared);
        final int generation = ++account.generation;
        account.pending = false;
        if (!active) return;
        post(() -> {
            if (account.generation == generation) {
                reportRegistration(account, RegistrationState.Cleared, 0, "Registration cleared");
            }
        });
    }

    private String passwordFor(String username, Address identity) {
        if (username == null) return null;
        String host = identity == null ? "" : Address.bareHost(identity.getHost());
        for (AuthInfo info : authInfos) {
            boolean domainMatches = info.domain == null || info.domain.isEmpty()
                || Address.bareHost(info.domain).equals(host);
            if (username.equals(info.username) && domainMatches) return info.password;
        }
        return null;
    }

    private void reportRegistration(Account account, RegistrationState state, int code, String message) {
        account.setState(state, code);
        for (CoreListenerStub listener : listeners) {
            listener.onAccountRegistrationStateChanged(this, account, state, message);
        }
    }

    /** The registered (Ok) account, the default one first; null when none is. */
    Account registeredAccount() {
        if (defaultAccount != null && defaultAccount.core == this
            && defaultAccount.getState() == RegistrationState.Ok) {
            return defaultAccount;
        }
        for (Account account : accounts) {
            if (account.getState() == RegistrationState.Ok) return account;
        }
        return null;
    }

    // ---- calls ----

    public CallParams createCallParams(Call call) {
        if (!started) return null;
        if (call == null) return new CallParams(mediaEncryption);
        if (call.core != this || call.getState() == Call.State.Released) return null;
        return call.getCurrentParams();
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        // No INVITE leaves this stub, unlike the real SDK: the call fails with Forbidden when no
        // account is registered, Not Found when StubPbx has no such extension, and otherwise
        // advances by itself from OutgoingInit to StreamsRunning.
        if (!started || address == null || params == null) return null;
        CallParams requested = new CallParams(params);
        CallParams current = new CallParams(params);
        current.setVideoEnabled(false);
        Call call = new Call(this, false, address.copy(), current, null);
        calls.add(call);
        String callee = address.getUsername();
        if (registeredAccount() == null) {
            failCall(call, "Forbidden");
        } else if (callee == null || !StubPbx.hasExtension(callee)) {
            failCall(call, "Not Found");
        } else {
            int generation = call.generation;
            call.target = Call.State.StreamsRunning;
            step(call, generation, Call.State.OutgoingInit, "Starting outgoing call", null);
            step(call, generation, Call.State.OutgoingProgress, "Outgoing call in progress", null);
            step(call, generation, Call.State.OutgoingRinging, "Remote ringing", null);
            step(call, generation, Call.State.Connected, "Connected", () -> {
                call.currentParams = new CallParams(requested);
                call.remoteParams = new CallParams(requested);
            });
            step(call, generation, Call.State.StreamsRunning, "Streams running", null);
        }
        return call;
    }

    /** An INVITE from the PBX, reported as IncomingReceived. */
    Call receiveCall(Account account, String callerExtension, String displayName, boolean video) {
        Address identity = account.params.getIdentityAddress();
        String host = identity == null ? "" : identity.getHost();
        CallParams offer = new CallParams(mediaEncryption);
        offer.setVideoEnabled(video);
        Call call = new Call(this, true, new Address(displayName, callerExtension, host),
            new CallParams(mediaEncryption), offer);
        calls.add(call);
        call.target = Call.State.IncomingReceived;
        step(call, call.generation, Call.State.IncomingReceived, "Incoming call", null);
        return call;
    }

    void accept(Call call, CallParams params) {
        call.target = Call.State.StreamsRunning;
        step(call, call.generation, Call.State.Connected, "Connected", () -> call.currentParams = params);
        step(call, call.generation, Call.State.StreamsRunning, "Streams running", null);
    }

    void renegotiate(Call call, CallParams params) {
        call.target = Call.State.StreamsRunning;
        step(call, call.generation, Call.State.StreamsRunning, "Streams running", () -> {
            call.currentParams = params;
            call.remoteParams = new CallParams(params);
        });
    }

    void endCall(Call call, String message) {
        int generation = ++call.generation;
        call.target = Call.State.Released;
        step(call, generation, Call.State.End, message, null);
        step(call, generation, Call.State.Released, "Call released", null);
    }

    private void failCall(Call call, String message) {
        int generation = ++call.generation;
        call.target = Call.State.Released;
        step(call, generation, Call.State.Error, message, null);
        step(call, generation, Call.State.Released, "Call released", null);
    }

    private void step(Call call, int generation, Call.State state, String message, Runnable effect) {
        post(() -> {
            if (call.generation != generation) return;
            if (effect != null) effect.run();
            call.setState(state);
            if (state == Call.State.Released) calls.remove(call);
            for (CoreListenerStub listener : listeners) {
                listener.onCallStateChanged(this, call, state, message);
            }
        });
    }

    public int getCallsNb() {
        return calls.size();
    }

    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            Call.State state = call.getState();
            if (state != Call.State.End && state != Call.State.Error && state != Call.State.Released) {
                return call;
            }
        }
        return null;
    }

    // ---- media settings ----

    public boolean isMicEnabled() {
        return micEnabled;
    }

    /**
     * This and the media settings below are only stored and read back in this stub, whereas the
     * real SDK applies them to its audio and video streams.
     */
    public void setMicEnabled(boolean enabled) {
        this.micEnabled = enabled;
    }

    public boolean isEchoCancellationEnabled() {
        return echoCancellationEnabled;
    }

    public void setEchoCancellationEnabled(boolean enabled) {
        this.echoCancellationEnabled = enabled;
    }

    public boolean isNoiseSuppressionEnabled() {
        return noiseSuppressionEnabled;
    }

    public void setNoiseSuppressionEnabled(boolean enabled) {
        this.noiseSuppressionEnabled = enabled;
    }

    public boolean isAudioAdaptiveJittcompEnabled() {
        return audioAdaptiveJittcompEnabled;
    }

    public void setAudioAdaptiveJittcompEnabled(boolean enabled) {
        this.audioAdaptiveJittcompEnabled = enabled;
    }

    public int getAudioJittcomp() {
        return audioJittcomp;
    }

    public void setAudioJittcomp(int milliseconds) {
        this.audioJittcomp = milliseconds;
    }

    public int getVideoJittcomp() {
        return videoJittcomp;
    }

    public void setVideoJittcomp(int milliseconds) {
        this.videoJittcomp = milliseconds;
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    public void setAudioPayloadTypes(PayloadType[] payloadTypes) {
        this.audioPayloadTypes = payloadTypes == null ? new PayloadType[0] : payloadTypes.clone();
    }

    public PayloadType[] getVideoPayloadTypes() {
        return videoPayloadTypes.clone();
    }

    public boolean isIpv6Enabled() {
        return ipv6Enabled;
    }

    public void setIpv6Enabled(boolean enabled) {
        this.ipv6Enabled = enabled;
    }

    public boolean isDnsSearchEnabled() {
        return dnsSearchEnabled;
    }

    public void setDnsSearchEnabled(boolean enabled) {
        this.dnsSearchEnabled = enabled;
    }

    public boolean isDnsSrvEnabled() {
        return dnsSrvEnabled;
    }

    public void setDnsSrvEnabled(boolean enabled) {
        this.dnsSrvEnabled = enabled;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        this.mediaEncryption = encryption;
    }

    public void setMediaEncryptionMandatory(boolean mandatory) {
        this.mediaEncryptionMandatory = mandatory;
    }

    public void setUserAgent(String name, String version) {
        this.userAgentName = name;
        this.userAgentVersion = version;
    }

    // ---- audio devices and DTMF ----

    public AudioDevice[] getAudioDevices() {
        // Always the same two devices in this stub, whereas the real SDK lists what the phone
        // offers, such as Bluetooth or wired headsets; the default is fixed to the earpiece, and
        // setOutputAudioDevice only stores the choice without routing audio.
        return new AudioDevice[] {earpiece, speaker};
    }

    public AudioDevice getDefaultOutputAudioDevice() {
        return earpiece;
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        this.outputAudioDevice = device;
    }

    /**
     * Empty here, and so is stopDtmf: the real SDK plays the tone locally, while this stub makes
     * no sound.
     */
    public void playDtmf(char digit, int durationMs) {
    }

    public void stopDtmf() {
    }

    // ---- video ----

    public boolean videoSupported() {
        // Fixed true here; the real SDK answers whether it was built with video support.
        return true;
    }

    public String[] getVideoDevicesList() {
        // A fixed list of three names, whereas the real SDK lists the cameras it finds;
        // reloadVideoDevices scans nothing and only falls back to the first name when the selected
        // one is not in this list.
        return VIDEO_DEVICES.clone();
    }

    public void reloadVideoDevices() {
        if (!Arrays.asList(VIDEO_DEVICES).contains(videoDevice)) videoDevice = VIDEO_DEVICES[0];
    }

    public String getVideoDevice() {
        return videoDevice;
    }

    public int setVideoDevice(String name) {
        if (!Arrays.asList(VIDEO_DEVICES).contains(name)) return -1;
        this.videoDevice = name;
        return 0;
    }

    public boolean isVideoDisplayEnabled() {
        return videoDisplayEnabled;
    }

    public void setVideoDisplayEnabled(boolean enabled) {
        this.videoDisplayEnabled = enabled;
    }

    public boolean isVideoCaptureEnabled() {
        return videoCaptureEnabled;
    }

    public void setVideoCaptureEnabled(boolean enabled) {
        this.videoCaptureEnabled = enabled;
    }

    public boolean isVideoPreviewEnabled() {
        return videoPreviewEnabled;
    }

    public void setVideoPreviewEnabled(boolean enabled) {
        this.videoPreviewEnabled = enabled;
    }

    public VideoDefinition getPreferredVideoDefinition() {
        return preferredVideoDefinition;
    }

    public void setPreferredVideoDefinition(VideoDefinition definition) {
        this.preferredVideoDefinition = definition;
    }

    public Object getNativeVideoWindowId() {
        return nativeVideoWindowId;
    }

    /**
     * Stored only in this stub; the real SDK draws the remote video, or the preview below, into
     * the given view.
     */
    public void setNativeVideoWindowId(Object windowId) {
        this.nativeVideoWindowId = windowId;
    }

    public Object getNativePreviewWindowId() {
        return nativePreviewWindowId;
    }

    public void setNativePreviewWindowId(Object windowId) {
        this.nativePreviewWindowId = windowId;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
