/*
 * Wraps a Linphone Core to register one SIP account, place and answer audio or video calls, and
 * report registration and call state through two UI callbacks. The init block sets up audio,
 * codecs, network and video, attaches the listener and starts the core. register, configure,
 * restoreSavedAccount and reconnect first pass VersionGate inside a cancellable main-thread
 * coroutine; registerApproved then builds auth info and an account. The core listener updates
 * registrationText, saves pending credentials after a successful registration, schedules 30-second
 * retries, drives the incoming-call alert and requests one video renegotiation per call. stop
 * detaches the listener and stops the core, so it belongs last.
 */
package br.com.evsavio.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.MediaDirection
import org.linphone.core.MediaEncryption
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * Owns a single Core and at most one registered account, whose identity and transport are cached
 * in the fields below.
 */
class VoiceEngine(context: Context) {
    /**
     * The application context is kept so the engine holds no reference to the Activity or Service
     * that created it.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one cancelled or failed registration job from cancelling the scope;
     * Main.immediate runs the job on the main thread, starting at once when already there.
     */
    private val versionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * At most one version-check job runs at a time; register and reconnect cancel the previous one
     * before launching.
     */
    private var registrationJob: Job? = null
    private val credentialStore = CredentialStore(appContext)
    private val softphoneSettings = SoftphoneSettingsStore(appContext)
    private val incomingAlert = IncomingAlertController(appContext)
    /**
     * No config file paths are given, so the settings applied in init are what this core uses.
     */
    private val core: Core = Factory.instance().createCore(null, null, appContext)
    /**
     * While non-null, the listener ignores registration events from any other account.
     */
    private var activeAccount: Account? = null
    /**
     * Held until the server first answers Ok and only then saved, so rejected passwords are never
     * stored; stays null when remember is false.
     */
    private var pendingCredentials: SipCredentials? = null
    /**
     * Normalized server host; it is blank until registerApproved runs, and call() refuses to dial
     * while it is blank.
     */
    private var domain: String = ""
    private var currentUsername: String = ""
    /**
     * Selects SRTP or no media encryption for new calls through preferredMediaEncryption.
     */
    private var currentUseTls = true
    /**
     * Set on a 401 or 403 failure and blocks automatic retries until reconnect(manual = true) or a
     * new registration clears it.
     */
    private var authenticationFailed = false
    /**
     * These two fields stop the alert from restarting while the same caller keeps ringing.
     */
    private var incomingAlertActive = false
    private var incomingAlertLabel = ""
    /**
     * Portuguese status text shown by the UI, and also passed to onRegistrationChanged.
     */
    var registrationText = "Não configurado"
        private set
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance is needed so removeCallbacks can cancel the pending retry.
     */
    private val retryRegistration = Runnable { reconnect() }

    /**
     * Receives the status text and whether the account is registered.
     */
    var onRegistrationChanged: ((String, Boolean) -> Unit)? = null
    /**
     * Receives the call state name, active, video, incoming, caller number and caller name, in
     * that order.
     */
    var onCallChanged: ((String, Boolean, Boolean, Boolean, String, String) -> Unit)? = null

	    private val listener = object : CoreListenerStub() {
	
	        override fun onAccountRegistrationStateChanged(
	            core: Core,
	            account: Account,
	            state: RegistrationState,
	            message: String
	        ) {
	            // Account identity is compared by native pointer, not by object reference.
	            if (activeAccount == null || activeAccount!!.nativePointer == account.nativePointer) {
	                val registered = state == RegistrationState.Ok
	                // For example, Failed with the message "Timeout" becomes "Falha: Timeout".
	                registrationText = when (state) {
	                    RegistrationState.Ok -> "Online"
	                    RegistrationState.Progress,
	                    RegistrationState.Refreshing -> "Conectando"
	                    RegistrationState.Failed -> "Falha: $message"
	                    RegistrationState.Cleared -> "Desconectado"
	                    else -> state.toString()
	                }
	                if (registered) {
	                    pendingCredentials?.let(credentialStore::save)
	                    pendingCredentials = null
	                    authenticationFailed = false
	                    // Once online, any pending 30-second retry is cancelled.
	                    retryHandler.removeCallbacks(retryRegistration)
	                } else if (state == RegistrationState.Failed) {
	                    // protocolCode is the SIP status code of the failed REGISTER.
	                    val errorCode = account.errorInfo.protocolCode
	                    // 401/403 means the credentials were rejected, so retrying is pointless
	                    authenticationFailed = errorCode == 401 || errorCode == 403
	                    if (authenticationFailed) {
	                        // This replaces the "Falha:" text, so the user sees that the
	                        // credentials were refused.
	                        registrationText = "Autenticação recusada · confira ramal e senha"
	                        retryHandler.removeCallbacks(retryRegistration)
	                    } else {
	                        // Other failures, such as timeouts or server errors, retry after 30
	                        // seconds.
	                        scheduleReconnect()
	                    }
	                } else if (state == RegistrationState.Cleared) {
	                    // Unregistration retries as well, unless an authentication failure is
	                    // recorded.
	                    scheduleReconnect()
	                }
	                onRegistrationChanged?.invoke(registrationText, registered)
	            }
	        }

	        override fun onCallStateChanged(
	            core: Core,
	            call: Call,
	            state: Call.State,
	            message: String
	        ) {
	            // Every state except End, Error and Released counts as active.
	            val active = state != Call.State.End &&
	                state != Call.State.Error &&
	                state != Call.State.Released
	            val offeredVideo = call.remoteParams?.isVideoEnabled == true
	            val activeVideo = call.currentParams?.isVideoEnabled == true
	            val incoming = state == Call.State.IncomingReceived ||
	                state == Call.State.IncomingEarlyMedia
	            // While ringing, a remote video offer already counts as video, so the UI can offer
	            // to answer with video.
	            val video = activeVideo || (incoming && offeredVideo)
	            // Renegotiates once per call when video was requested but the streams came up
	            // audio-only; videoUpgradeAttempted stops this from repeating on every later
	            // StreamsRunning.
	            if (state == Call.State.StreamsRunning &&
	                videoRequestedForCurrentCall &&
	                !activeVideo &&
	                !videoUpgradeAttempted
	            ) {
	                videoUpgradeAttempted = true
	                // Posting to the handler runs the update after this callback returns, not
	                // inside it.
	                retryHandler.post { requestVideoUpgrade(call) }
	            }
	            val callerNumber = callerNumber(call)
	            val callerName = callerDisplayName(call)
	            // Name and number are joined with a pipe, for example "Front desk|2001"; when both
	            // are blank the label is "Chamada recebida".
	            val callerLabel = listOf(callerName, callerNumber)
	                .filter(String::isNotBlank)
	                .joinToString("|")
	                .ifBlank { "Chamada recebida" }
	            if (incoming) {
	                // IncomingEarlyMedia that follows IncomingReceived for the same caller leaves
	                // the running alert alone; a different caller restarts it.
	                if (!incomingAlertActive || incomingAlertLabel != callerLabel) {
	                    incomingAlert.start(callerName, callerNumber)
	                    incomingAlertActive = true
	                    incomingAlertLabel = callerLabel
	                }
	            } else if (incomingAlertActive) {
	                incomingAlert.stop()
	                incomingAlertActive = false
	                incomingAlertLabel = ""
	            }
	            // Terminal states reset the per-call video flags, so the next call starts without
	            // a pending upgrade.
	            if (state == Call.State.End ||
	                state == Call.State.Error ||
	                state == Call.State.Released
	            ) {
	                videoRequestedForCurrentCall = false
	                videoUpgradeAttempted = false
	            }
	            android.util.Log.i(
	                "JBMVoiceApp",
	                "CALL state=$state active=$active incoming=$incoming video=$video remote=$callerNumber name=$callerName remoteVideo=$offeredVideo currentVideo=$activeVideo message=$message"
	            )
	            onCallChanged?.invoke(
	                state.toString(),
	                active,
	                video,
	                incoming,
	                callerNumber,
	                callerName
	            )
	        }
	    }

    /**
     * The listener is added before core.start(), so events raised during startup are not missed.
     */
    init {
        Factory.instance().setDebugMode(true, "JBMVoice")
        core.isEchoCancellationEnabled = true
        core.isNoiseSuppressionEnabled = true
        core.isAudioAdaptiveJittcompEnabled = true
        // Jitter buffer of 60 ms for audio; the video buffer below uses 120 ms.
        core.audioJittcomp = 60
        val preferredAudioCodecs = listOf("", "", "")
        // Payload types are ranked by their lowercased mime type's position in the preference
        // list, and unlisted ones get rank 10, after every listed one; sortedWith is stable, so
        // unlisted codecs keep their relative order.
        core.audioPayloadTypes = core.audioPayloadTypes.sortedWith(
            compareBy { preferredAudioCodecs.indexOf(it.mimeType.lowercase()).let { index -> if (index < 0) 10 else index } }
        ).toTypedArray()
        core.isIpv6Enabled = true
        core.isDnsSearchEnabled = true
        core.isDnsSrvEnabled = true
        // Encryption starts optional; registerApproved and the call methods pick the mode per
        // account.
        core.setMediaEncryptionMandatory(false)
        core.isVideoDisplayEnabled = true
        // The device list is reloaded so selectPhysicalCamera sees the current cameras.
        core.reloadVideoDevices()
        selectPhysicalCamera()
        core.videoJittcomp = 120
        core.preferredVideoDefinition = Factory.instance().createVideoDefinition(1280, 720)
        // Only codecs matching one of the two mime names stay enabled; every other video payload
        // type is disabled.
        core.videoPayloadTypes.forEach { codec ->
            codec.enable(
                codec.mimeType.equals("", ignoreCase = true) ||
                    codec.mimeType.equals("", ignoreCase = true)
            )
        }
        android.util.Log.i(
            "JBMVoiceApp",
            "VIDEO init supported=${core.videoSupported()} devices=${core.videoDevicesList.joinToString()} codecs=${core.videoPayloadTypes.filter { it.enabled() }.joinToString { it.mimeType }}"
        )
        // runCatching turns a lookup failure into null, and the literal after the elvis below is
        // used whenever the version name is unavailable.
        val versionName = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull()
        core.setUserAgent("JBMVoice", versionName ?: "2.0.5")
        core.addListener(listener)
        core.start()
    }

	    /**
	     * Cancels any earlier job, shows the version-check status, then registers only if
	     * VersionGate approves. An exception from registerApproved, such as an invalid address,
	     * becomes the status text instead of escaping the coroutine.
	     */
	    fun register(username: String, password: String, server: String, useTls: Boolean = true, remember: Boolean = true) {
	        registrationJob?.cancel()
	        registrationJob = versionScope.launch {
	        registrationText = "Verificando versão"
	        onRegistrationChanged?.invoke(registrationText, false)
	        if (!VersionGate.verify(appContext)) {
	            blockOutdatedAccount()
	            return@launch
	        }
	        runCatching { registerApproved(username, password, server, useTls, remember) }.onFailure {
	            registrationText = it.message ?: it.toString()
	            onRegistrationChanged?.invoke(registrationText, false)
	        }
	        }
	    }

	    /**
	     * Clears the previous account and auth info first, so only one set of credentials is ever
	     * registered. The auth info is bound to the normalized domain, the identity is
	     * username@host, and the server address carries the chosen transport.
	     */
	    private fun registerApproved(username: String, password: String, server: String, useTls: Boolean, remember: Boolean) {
	        clearAccount()
        authenticationFailed = false
        registrationText = "Conectando"
        onRegistrationChanged?.invoke(registrationText, false)
        domain = normalizeSipServer(server)
        val sipUriHost = toSipUriHost(domain)
        currentUsername = username.trim()
        currentUseTls = useTls
        core.mediaEncryption = preferredMediaEncryption()
        core.setMediaEncryptionMandatory(false)
        // The trimmed server as typed is stored, not the normalized domain.
        pendingCredentials = if (remember) SipCredentials(server.trim(), currentUsername, password, useTls) else null
        val factory = Factory.instance()
        core.addAuthInfo(factory.createAuthInfo(currentUsername, null, password, null, null, domain))
        val identity = factory.createAddress("$currentUsername@$sipUriHost")
            ?: error("Identidade SIP inválida")
        val serverAddress = factory.createAddress(sipUriHost)
            ?: error("Servidor SIP inválido")
        // TLS when requested, otherwise UDP; no other transport is selected here.
        serverAddress.transport = if (useTls) TransportType.Tls else TransportType.Udp
        val params = core.createAccountParams()
        params.identityAddress = identity
        params.serverAddress = serverAddress
        params.isRegisterEnabled = true
        val account = core.createAccount(params)
        activeAccount = account
        core.addAccount(account)
        // Making it the default account means calls and registration use it.
        core.defaultAccount = account

	    }

    /**
     * A blank password falls back to the saved one, but only when the saved username matches;
     * otherwise error() throws before any registration starts.
     */
    fun configure(username: String, password: String, server: String, useTls: Boolean) {
        val cleanUsername = username.trim()
        val saved = credentialStore.load()
        val sessionPassword = password.ifBlank {
            saved?.takeIf { it.username == cleanUsername }?.password
                ?: error("Informe a senha SIP para este ramal")
        }
        register(cleanUsername, sessionPassword, server, useTls, remember = true)
    }

    /**
     * callsNb counts every call the core holds, ringing and paused calls included.
     */
    fun hasActiveCall(): Boolean = core.callsNb > 0

    /**
     * Only the core's current call is inspected, not other calls.
     */
    fun hasIncomingCall(): Boolean {
        val state = core.currentCall?.state
        return state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia
    }

    fun incomingCallerNumber(): String = core.currentCall?.let(::callerNumber).orEmpty()

    fun incomingCallerName(): String = core.currentCall?.let(::callerDisplayName).orEmpty()

    fun incomingVideoOffered(): Boolean =
        core.currentCall?.remoteParams?.isVideoEnabled == true

    fun currentCallState(): String = core.currentCall?.state?.toString().orEmpty()

    fun currentCallVideo(): Boolean = core.currentCall?.currentParams?.isVideoEnabled == true

    fun currentCallIncoming(): Boolean = core.currentCall?.dir == Call.Dir.Incoming

    fun hasActiveAccount(): Boolean = activeAccount != null

    fun isRegistered(): Boolean = activeAccount?.state == RegistrationState.Ok

    fun hasSavedCredentials(): Boolean = credentialStore.hasSavedAccount()

    fun savedProfile(): SipAccountProfile? =
        credentialStore.load()?.let { SipAccountProfile(it.server, it.username, it.useTls) }

    /**
     * Returns false when nothing is saved. With an account present it only reconnects; otherwise
     * it registers with remember = false, because the credentials are already stored.
     */
    fun restoreSavedAccount(): Boolean {
        val saved = credentialStore.load() ?: return false
        if (activeAccount != null) {
            reconnect()
        } else {
            register(saved.username, saved.password, saved.server, saved.useTls, remember = false)
        }
        return true
    }

    /**
     * During a call the account is kept, so the call is not torn down; the status text depends on
     * whether VersionGate recorded an error.
     */
    fun blockOutdatedAccount() {
        if (!hasActiveCall()) {
            pendingCredentials = null
            clearAccount()
        }
        registrationText = if (VersionGate.error.isNotBlank()) {
            "Verificação de versão pendente"
        } else {
            "Atualização obrigatória"
        }
        onRegistrationChanged?.invoke(registrationText, false)
    }

    /**
     * onRegistrationChanged is not invoked here, so callers must read registrationText themselves.
     */
    fun logout() {
        registrationJob?.cancel()
        pendingCredentials = null
        credentialStore.clear()
        clearAccount()
        domain = ""
        currentUsername = ""
        currentUseTls = true
        registrationText = "Desconectado"
    }

    @Throws(IOException::class)
    	    fun call(
	        number: String,
	        video: Boolean = false
	    ) {
	        // Only digits, '+', '*' and '#' survive, so "+55 (11) 2345-6789" becomes
	        // "+551123456789".
	        val normalized = number.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
	        require(normalized.isNotBlank()) { "Informe um número" }
	        require(domain.isNotBlank()) { "Configure a conta SIP primeiro" }
	        check(!video || core.videoSupported()) {
	            "Este dispositivo não oferece suporte a vídeo"
	        }
	        val address = Factory.instance().createAddress("$normalized@${toSipUriHost(domain)}")
	            ?: error("Destino inválido")
	        // Each call starts with the mic on and audio off the loudspeaker; video may turn the
	        // speaker back on below.
	        resetAudioForNewCall()
	        prepareVideo(video)
	        val params = core.createCallParams(null)
	            ?: error("Não foi possível criar a chamada")
	        params.mediaEncryption = preferredMediaEncryption()
	        params.setVideoEnabled(video)
	        params.isCameraEnabled = video
	        // Audio-only calls mark video Inactive rather than just leaving it disabled.
	        params.videoDirection = if (video) MediaDirection.SendRecv else MediaDirection.Inactive
	        // Recorded so the listener can renegotiate if the answer comes back audio-only.
	        videoRequestedForCurrentCall = video
	        videoUpgradeAttempted = false
	        if (video && softphoneSettings.load().videoSpeakerphone) setSpeakerphone(true)
	        android.util.Log.i(
	            "JBMVoiceApp",
	            "CALL start target=$normalized video=$video encryption=${params.mediaEncryption} codecs=${core.videoPayloadTypes.filter { it.enabled() }.joinToString { it.mimeType }}"
	        )
	        // A null return means the INVITE could not be created, and error() reports it.
	        core.inviteAddressWithParams(address, params)
	            ?: error("Não foi possível iniciar a chamada")
	    }

	    /**
	     * Stops the alert before anything else, so ringing ends even if answering fails. Video is
	     * used only when asked for and offered by the caller, and the camera only with permission.
	     * acceptWithParams returns 0 on success.
	     */
	    fun answerIncoming(withVideo: Boolean) {
	        incomingAlert.stop()
	        incomingAlertActive = false
	        incomingAlertLabel = ""
	        val call = core.currentCall ?: error("Nenhuma chamada recebida")
	        val video = withVideo && call.remoteParams?.isVideoEnabled == true
	        resetAudioForNewCall()
	        prepareVideo(video)
	        val params = core.createCallParams(call)
	            ?: error("Não foi possível preparar a resposta da chamada")
	        params.mediaEncryption = preferredMediaEncryption()
	        params.setVideoEnabled(video)
	        params.isCameraEnabled = video && hasCameraPermission()
	        params.videoDirection = if (video) MediaDirection.SendRecv else MediaDirection.Inactive
	        videoRequestedForCurrentCall = video
	        videoUpgradeAttempted = false
	        if (video && softphoneSettings.load().videoSpeakerphone) setSpeakerphone(true)
	        val status = call.acceptWithParams(params)
	        check(status == 0) { "Não foi possível atender a chamada" }
	    }

    /**
     * Only connected calls can change video; permission and device support are checked only when
     * enabling. If update fails, the previous local video setup is restored before throwing, and
     * the request flags change only after success.
     */
    fun setCallVideoEnabled(enabled: Boolean) {
        val call = core.currentCall ?: error("Nenhuma chamada em andamento")
        require(
            call.state == Call.State.StreamsRunning ||
                call.state == Call.State.Connected
        ) {
            "Aguarde a chamada conectar para alterar o vídeo"
        }
        if (enabled) {
            require(hasCameraPermission()) { "Permita o uso da câmera" }
            require(core.videoSupported()) { "Este dispositivo não oferece suporte a vídeo" }
        }
        val params = core.createCallParams(call) ?: error("Não foi possível preparar o vídeo")
        val previousVideo = call.currentParams.isVideoEnabled
        prepareVideo(enabled)
        params.setVideoEnabled(enabled)
        params.isCameraEnabled = enabled
        params.videoDirection = if (enabled) MediaDirection.SendRecv else MediaDirection.Inactive
        val status = call.update(params)
        if (status != 0) {
            prepareVideo(previousVideo)
            error("Não foi possível negociar o vídeo com o destino")
        }
        videoRequestedForCurrentCall = enabled
        videoUpgradeAttempted = false
    }

    fun declineIncoming() {
        incomingAlert.stop()
        incomingAlertActive = false
        incomingAlertLabel = ""
        core.currentCall?.decline(Reason.Declined)
    }

    /**
     * Setting both the core window and the current call's window covers both ongoing and future
     * calls.
     */
    fun setRemoteVideoView(view: TextureView?) {
        core.nativeVideoWindowId = view
        core.currentCall?.setNativeVideoWindowId(view)
    }

    fun setPreviewVideoView(view: TextureView?) {
        core.nativePreviewWindowId = view
    }

    /**
     * The preview is also disabled, so the camera stops rendering once the views are gone.
     */
    fun clearVideoViews() {
        core.currentCall?.setNativeVideoWindowId(null)
        core.nativeVideoWindowId = null
        core.nativePreviewWindowId = null
        core.isVideoPreviewEnabled = false
    }

    fun hangup() {
        incomingAlert.stop()
        incomingAlertActive = false
        incomingAlertLabel = ""
        core.currentCall?.terminate()
    }

	    /**
	     * Only a loudspeaker output is switched back; other devices such as a headset are left as
	     * they are.
	     */
	    private fun resetAudioForNewCall() {
	        core.isMicEnabled = true
	        if (core.outputAudioDevice?.type == AudioDevice.Type.Speaker) {
	            setSpeakerphone(false)
	        }
	    }

    fun setMuted(muted: Boolean) {
        core.isMicEnabled = !muted
    }

    /**
     * Uses the first device of the wanted type. When disabling with no earpiece, for example on a
     * tablet, it falls back to the default output; enabling with no speaker returns without any
     * change. The choice is applied to both the core and the current call.
     */
    fun setSpeakerphone(enabled: Boolean) {
        val type = if (enabled) AudioDevice.Type.Speaker else AudioDevice.Type.Earpiece
        val device = core.audioDevices.firstOrNull { it.type == type }
            ?: (if (!enabled) core.defaultOutputAudioDevice else null)
            ?: return
        core.outputAudioDevice = device
        core.currentCall?.setOutputAudioDevice(device)
    }

    /**
     * The tone goes to the remote side only during a call, and a 120 ms tone always plays locally;
     * stopDtmf first cuts off a tone still playing from a rapid earlier tap.
     */
    fun sendDtmf(digit: Char) {
        core.currentCall?.sendDtmf(digit)
        core.stopDtmf()
        core.playDtmf(digit, 120)
    }

	    /**
	     * SRTP goes with TLS accounts and no encryption with UDP; because encryption is not
	     * mandatory, calls are not refused on that account.
	     */
	    private fun preferredMediaEncryption(): MediaEncryption =
	        if (currentUseTls) MediaEncryption.SRTP else MediaEncryption.None

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.CAMERA) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Per-call video flags, written by the call methods and the listener and reset when a call
     * ends.
     */
    private var videoRequestedForCurrentCall = false
    private var videoUpgradeAttempted = false

    /**
     * Display follows the request, but capture and preview need camera permission too, so without
     * it video is received only.
     */
    private fun prepareVideo(enabled: Boolean) {
        val captureEnabled = enabled && hasCameraPermission()
        core.isVideoDisplayEnabled = enabled
        core.isVideoCaptureEnabled = captureEnabled
        core.isVideoPreviewEnabled = captureEnabled
        if (enabled) {
            core.reloadVideoDevices()
            selectPhysicalCamera()
        }
    }

    /**
     * Keeps the current camera if it is still listed and not a placeholder. Otherwise it picks the
     * first non-placeholder device with "front" in its name, then any non-placeholder; for
     * example, with a static-image device, "Android0 back" and "Android1 front", it picks
     * "Android1 front".
     */
    private fun selectPhysicalCamera() {
        val devices = core.videoDevicesList
        val current = core.videoDevice.orEmpty()
        if (
            current.isNotBlank() &&
            devices.contains(current) &&
            !isSyntheticVideoDevice(current)
        ) return
        val selected = devices.firstOrNull { device ->
            device.contains("front", ignoreCase = true) && !isSyntheticVideoDevice(device)
        } ?: devices.firstOrNull { device -> !isSyntheticVideoDevice(device) }
        if (selected != null) {
            val status = core.setVideoDevice(selected)
            android.util.Log.i(
                "JBMVoiceApp",
                "VIDEO camera selected=$selected result=$status devices=${devices.joinToString()}"
            )
        } else {
            android.util.Log.w(
                "JBMVoiceApp",
                "VIDEO no physical camera found devices=${devices.joinToString()}"
            )
        }
    }

    /**
     * Names containing static, mire or dummy count as placeholder devices, not cameras.
     */
    private fun isSyntheticVideoDevice(device: String): Boolean =
        device.contains("static", ignoreCase = true) ||
            device.contains("mire", ignoreCase = true) ||
            device.contains("dummy", ignoreCase = true)

    /**
     * Runs after a delay, so it checks again that the same call is still current and video is
     * still wanted. A failed update clears the request, so no further attempt is made.
     */
    private fun requestVideoUpgrade(call: Call) {
        val active = core.currentCall
        if (active == null ||
            active.nativePointer != call.nativePointer ||
            !videoRequestedForCurrentCall
        ) return
        prepareVideo(true)
        val params = core.createCallParams(call) ?: return
        params.mediaEncryption = preferredMediaEncryption()
        params.setVideoEnabled(true)
        params.isCameraEnabled = hasCameraPermission()
        params.videoDirection = MediaDirection.SendRecv
        val status = call.update(params)
        android.util.Log.i(
            "JBMVoiceApp",
            "VIDEO renegotiation result=$status camera=${core.videoDevice}"
        )
        if (status != 0) videoRequestedForCurrentCall = false
    }

    /**
     * Also cancels retries and the alert, and removes all auth info, not just the account's.
     */
    fun clearAccount() {
        retryHandler.removeCallbacks(retryRegistration)
        incomingAlert.stop()
        incomingAlertActive = false
        incomingAlertLabel = ""
        activeAccount?.let(core::removeAccount)
        activeAccount = null
        core.clearAllAuthInfo()
    }

    /**
     * Uses the remote username and falls back to the full URI, both passed through
     * compactCallerNumber.
     */
    private fun callerNumber(call: Call): String {
        val username = call.remoteAddress?.username?.takeIf { it.isNotBlank() }
        if (username != null) return compactCallerNumber(username)
        val fallback = call.remoteAddress?.asStringUriOnly().orEmpty()
        return compactCallerNumber(fallback)
    }

    /**
     * Returns empty when the display name only repeats the username or the compacted number, so
     * the UI does not show the number twice.
     */
    private fun callerDisplayName(call: Call): String {
        val address = call.remoteAddress ?: return ""
        val number = compactCallerNumber(address.username.orEmpty())
        val display = address.displayName
            ?.trim()
            ?.takeIf { value ->
                value.isNotBlank() &&
                    !value.equals(address.username.orEmpty(), ignoreCase = true) &&
                    !value.equals(number, ignoreCase = true)
            }
        return display.orEmpty()
    }

    /**
     * Trims the value, drops everything from '@' on and splits it into parts; with two or more
     * non-blank all-digit parts the last one is returned, otherwise the whole username.
     */
    private fun compactCallerNumber(value: String): String {
        val username = value
            .trim()
            .removePrefix("")
            .substringBefore('@')
            .trim()
        if (username.isBlank()) return ""
        val parts = username.split(*charArrayOf())
        return if (
            parts.size >= 2 &&
            parts.all { part -> part.isNotBlank() && part.all(Char::isDigit) }
        ) {
            parts.last()
        } else {
            username
        }
    }

    /**
     * Trims the input, drops its first four characters when it starts with the listed prefix, then
     * trims trailing characters; the result is used as the auth domain and URI host.
     */
    private fun normalizeSipServer(server: String): String {
        val value = server.trim()
        return (if (value.startsWith("", ignoreCase = true)) value.substring(4) else value)
            .trimEnd(*charArrayOf())
    }

    /**
     * Two or more colons mean a bare IPv6 address, which is bracketed: "2001:db8::1" becomes
     * "[2001:db8::1]", while "pbx.example:5061" and already bracketed hosts stay unchanged.
     */
    private fun toSipUriHost(server: String): String =
        if (!server.startsWith("[") && server.count { it == ':' } >= 2) "[$server]" else server

    /**
     * A manual call clears the auth-failure block. It does nothing if authentication was refused
     * or the account is online, restores saved credentials when no account exists, and skips while
     * a registration is in progress.
     */
    fun reconnect(manual: Boolean = false) {
        if (manual) authenticationFailed = false
        if (authenticationFailed || isRegistered()) return
        val account = activeAccount
        if (account == null) {
            restoreSavedAccount()
            return
        }
        if (account.state == RegistrationState.Progress || account.state == RegistrationState.Refreshing) return
        registrationText = "Conectando"
        onRegistrationChanged?.invoke(registrationText, false)
        registrationJob?.cancel()
        registrationJob = versionScope.launch {
            if (VersionGate.verify(appContext)) {
                // The account is compared again because logout or a new register may replace it
                // during the version check.
                if (activeAccount == account) account.refreshRegister()
            } else {
                blockOutdatedAccount()
            }
        }
    }

    /**
     * Keeps at most one pending retry, and none after an authentication failure.
     */
    private fun scheduleReconnect() {
        retryHandler.removeCallbacks(retryRegistration)
        if (!authenticationFailed) retryHandler.postDelayed(retryRegistration, 30_000L)
    }

    /**
     * Jobs and retries are cancelled before the core stops, so none of them runs against a stopped
     * core.
     */
    fun stop() {
        registrationJob?.cancel()
        retryHandler.removeCallbacks(retryRegistration)
        incomingAlert.stop()
        incomingAlertActive = false
        incomingAlertLabel = ""
        core.removeListener(listener)
        core.stop()
    }
}
