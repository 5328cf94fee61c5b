package br.com.evsavio.voice

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

val Cyan = Color(0xFF48D7FF)
val Navy = Color(0xFF04101F)
val Green = Color(0xFF34D399)
val Panel = Color(0xFF071426)
val Muted = Color(0xFF8EA7BF)

private const val RECENTS_PREFS = "jbm_voice_recent_calls"
private const val RECENTS_KEY = "entries"
private const val RECENTS_LIMIT = 50

@Composable
fun JbmVoiceScreen(voice: VoiceEngine) {
    val context = LocalContext.current
    val store = remember { SoftphoneSettingsStore(context) }
    val formatter = remember { SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")) }

    var status by remember { mutableStateOf(voice.registrationText) }
    var registered by remember { mutableStateOf(voice.isRegistered()) }
    var showConfig by remember { mutableStateOf(!voice.hasSavedCredentials()) }
    var section by remember { mutableIntStateOf(0) }
    var showActivation by remember { mutableStateOf(false) }

    // The saved profile has no password, so the password field starts empty.
    val profile = remember { voice.savedProfile() }
    var server by remember { mutableStateOf(profile?.server.orEmpty()) }
    var user by remember { mutableStateOf(profile?.username.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var tls by remember { mutableStateOf(profile?.useTls ?: true) }

    var settings by remember { mutableStateOf(store.load()) }
    val ringtoneTitle = remember(settings) { resolveRingtoneTitle(context, store) }

    var number by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var pendingVideo by remember { mutableStateOf(false) }

    var callState by remember { mutableStateOf(voice.currentCallState()) }
    var callActive by remember { mutableStateOf(voice.hasActiveCall()) }
    var callIncoming by remember { mutableStateOf(voice.hasIncomingCall()) }
    var callVideo by remember { mutableStateOf(voice.currentCallVideo() || (callIncoming && voice.incomingVideoOffered())) }
    var callNumber by remember { mutableStateOf(voice.incomingCallerNumber()) }
    var callName by remember { mutableStateOf(voice.incomingCallerName()) }
    var muted by remember { mutableStateOf(false) }
    var speakerOn by remember { mutableStateOf(false) }
    var keypadVisible by remember { mutableStateOf(false) }
    // The call seen active, kept until its End or Error to become a recent entry; the timestamp is
    // set when it finishes.
    var ongoingCall by remember {
        mutableStateOf(
            if (callActive) CallHistoryEntry(callNumber, callName, voice.currentCallIncoming(), callVideo, 0L) else null
        )
    }

    var recents by remember { mutableStateOf(loadRecentCalls(context)) }

    var contactsGranted by remember { mutableStateOf(hasPermission(context, Manifest.permission.READ_CONTACTS)) }
    var contacts by remember { mutableStateOf(emptyList<PhoneContact>()) }

    var notificationPrompt by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        )
    }
    var fullScreenPrompt by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == false
        )
    }

    fun showError(error: Throwable) {
        message = error.message ?: error.toString()
    }

    fun updateRecents(entries: List<CallHistoryEntry>) {
        recents = entries
        saveRecentCalls(context, entries)
    }

    fun connect() {
        runCatching { voice.configure(user, password, server, tls) }
            .onSuccess { VoiceService.ensureRunning(context) }
            .onFailure { status = it.message ?: it.toString() }
    }

    fun placeCall(video: Boolean) {
        runCatching { voice.call(number, video) }
            .onSuccess {
                message = ""
                muted = false
                // The engine turns the speaker on by itself for video calls when the setting asks.
                speakerOn = video && store.load().videoSpeakerphone
            }
            .onFailure(::showError)
    }

    fun answer(withVideo: Boolean) {
        runCatching { voice.answerIncoming(withVideo) }
            .onSuccess {
                message = ""
                muted = false
                speakerOn = withVideo && callVideo && store.load().videoSpeakerphone
            }
            .onFailure(::showError)
    }

    val callPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        // Only the missing permissions were asked, so an absent microphone entry was already granted.
        val audioGranted = results[Manifest.permission.RECORD_AUDIO]
            ?: hasPermission(context, Manifest.permission.RECORD_AUDIO)
        if (audioGranted) placeCall(pendingVideo) else message = "Permita o uso do microfone para ligar"
    }

    fun startCall(video: Boolean) {
        val needed = if (video) {
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            listOf(Manifest.permission.RECORD_AUDIO)
        }
        val missing = needed.filterNot { hasPermission(context, it) }
        if (missing.isEmpty()) {
            placeCall(video)
        } else {
            pendingVideo = video
            callPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        // A cancelled scan has no contents and changes nothing.
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        val config = parseQrSipConfig(contents)
        if (config == null) {
            message = "QR Code inválido para conta SIP"
        } else {
            message = ""
            server = config.server
            user = config.username
            password = config.password
            tls = config.useTls
            connect()
        }
    }

    val ringtoneLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // No picked URI means silent was chosen.
            @Suppress("DEPRECATION")
            val picked = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            store.setRingtone(picked)
            settings = store.load()
        }
    }

    val contactsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> contactsGranted = granted }

    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    DisposableEffect(voice) {
        voice.onRegistrationChanged = { text, isRegistered ->
            status = text
            registered = isRegistered
        }
        voice.onCallChanged = { state, active, video, incoming, callerNumber, callerName ->
            callState = state
            callActive = active
            callVideo = video
            callIncoming = incoming
            callNumber = callerNumber
            callName = callerName
            if (active) {
                val seen = ongoingCall
                ongoingCall = CallHistoryEntry(
                    number = callerNumber.ifBlank { seen?.number.orEmpty() },
                    name = callerName.ifBlank { seen?.name.orEmpty() },
                    incoming = incoming || seen?.incoming == true,
                    video = video,
                    timestamp = 0L
                )
            } else {
                muted = false
                speakerOn = false
                keypadVisible = false
            }
            val finished = ongoingCall
            if ((state == "End" || state == "Error") && finished != null) {
                ongoingCall = null
                val entry = finished.copy(timestamp = System.currentTimeMillis())
                updateRecents((listOf(entry) + recents).take(RECENTS_LIMIT))
            }
        }
        onDispose {
            voice.onRegistrationChanged = null
            voice.onCallChanged = null
        }
    }

    LaunchedEffect(contactsGranted) {
        if (contactsGranted) {
            contacts = withContext(Dispatchers.IO) {
                runCatching { loadPhoneContacts(context) }.getOrDefault(emptyList())
            }
        }
    }

    val visibleContacts = remember(contacts, number) {
        val query = number.trim()
        val queryDigits = query.filter(Char::isDigit)
        if (query.isBlank()) {
            contacts
        } else {
            contacts.filter { contact ->
                contact.name.contains(query, ignoreCase = true) ||
                    (queryDigits.isNotEmpty() && contact.phone.filter(Char::isDigit).contains(queryDigits))
            }
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("main_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    status,
                    modifier = Modifier.weight(1f),
                    color = if (registered) Green else Muted,
                    fontWeight = FontWeight.SemiBold
                )
                IconButton(onClick = { showConfig = !showConfig }) {
                    Icon(Icons.Filled.Settings, contentDescription = "Configurações")
                }
            }
        }

        if (showConfig) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ConfigSectionSelector(section) { section = it }
                    if (section == 0) {
                        OutlinedTextField(
                            value = server,
                            onValueChange = { server = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = ComposableSingletons.textServidorSip,
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = user,
                            onValueChange = { user = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = ComposableSingletons.textUsuarioRamal,
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Senha SIP") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Switch(checked = tls, onCheckedChange = { tls = it })
                            Text("TLS", modifier = Modifier.padding(start = 8.dp))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { connect() }, modifier = Modifier.weight(1f)) {
                                Text("Conectar")
                            }
                            OutlinedButton(
                                onClick = { voice.reconnect(manual = true) },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text("Reconectar")
                            }
                        }
                        TextButton(
                            onClick = {
                                voice.logout()
                                VoiceService.stopPersistent(context)
                                server = ""
                                user = ""
                                password = ""
                                tls = true
                                status = voice.registrationText
                                registered = false
                            },
                            content = ComposableSingletons.textSairDaConta
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            val small = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                            OutlinedButton(
                                onClick = { showConfig = false },
                                modifier = Modifier.weight(1f),
                                contentPadding = small,
                                content = ComposableSingletons.textFechar
                            )
                            OutlinedButton(
                                onClick = {
                                    qrLauncher.launch(
                                        ScanOptions()
                                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                            .setPrompt("Aponte para o QR Code da conta SIP")
                                            .setBeepEnabled(false)
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                contentPadding = small,
                                content = ComposableSingletons.textLerQrCode
                            )
                            OutlinedButton(
                                onClick = { showActivation = true },
                                modifier = Modifier.weight(1f),
                                contentPadding = small,
                                content = ComposableSingletons.textSolicitarAtivacao
                            )
                        }
                    } else {
                        SoftphoneSettingsCard(
                            ringtoneTitle = ringtoneTitle,
                            vibrateOnIncoming = settings.vibrateOnIncoming,
                            videoSpeakerphone = settings.videoSpeakerphone,
                            onChooseRingtone = {
                                ringtoneLauncher.launch(
                                    Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                                        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, store.ringtoneUri())
                                )
                            },
                            onPreviewRingtone = { previewRingtone(context, store) },
                            onVibrateChange = {
                                store.setVibrateOnIncoming(it)
                                settings = store.load()
                            },
                            onVideoSpeakerChange = {
                                store.setVideoSpeakerphone(it)
                                settings = store.load()
                            }
                        )
                    }
                }
            }
        }

        item {
            when {
                callIncoming -> Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    CallerText(callName, callNumber)
                    if (callVideo) VideoBadge()
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(
                            onClick = { answer(false) },
                            colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Navy),
                            content = ComposableSingletons.iconAtenderAudio
                        )
                        Button(
                            onClick = { answer(true) },
                            colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Navy),
                            content = ComposableSingletons.iconAtenderVideo
                        )
                        Button(
                            onClick = { runCatching { voice.declineIncoming() }.onFailure(::showError) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFD92D25),
                                contentColor = Color.White
                            ),
                            content = ComposableSingletons.iconRecusar
                        )
                    }
                }

                callActive -> Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    CallerText(callName, callNumber)
                    Text(callState, color = Muted, fontSize = 13.sp)
                    if (callVideo) {
                        VideoBadge()
                        DisposableEffect(Unit) {
                            onDispose { voice.clearVideoViews() }
                        }
                        AndroidView(
                            factory = { TextureView(it).also { view -> voice.setRemoteVideoView(view) } },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(220.dp)
                        )
                        AndroidView(
                            factory = { TextureView(it).also { view -> voice.setPreviewVideoView(view) } },
                            modifier = Modifier.size(width = 90.dp, height = 120.dp)
                        )
                    }
                    Box(Modifier.testTag("call_controls")) {
                        CallControls(
                            muted = muted,
                            speakerOn = speakerOn,
                            keypadVisible = keypadVisible,
                            videoVisible = callVideo,
                            videoAvailable = callState == "Connected" || callState == "StreamsRunning",
                            onMute = {
                                muted = !muted
                                voice.setMuted(muted)
                            },
                            onSpeaker = {
                                speakerOn = !speakerOn
                                voice.setSpeakerphone(speakerOn)
                            },
                            onKeypad = { keypadVisible = !keypadVisible },
                            onVideo = { runCatching { voice.setCallVideoEnabled(!callVideo) }.onSuccess { message = "" }.onFailure(::showError) },
                            onHangup = { voice.hangup() }
                        )
                    }
                    if (keypadVisible) DialPad(onDigit = { voice.sendDtmf(it) })
                }

                else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = number,
                        onValueChange = { number = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = ComposableSingletons.textNumeroOuRamal,
                        trailingIcon = {
                            IconButton(
                                onClick = { number = number.dropLast(1) },
                                content = ComposableSingletons.iconBackspace
                            )
                        },
                        singleLine = true
                    )
                    DialPad(onDigit = { number += it })
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(
                            onClick = { startCall(false) },
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletons.buttonAudio
                        )
                        Button(
                            onClick = { startCall(true) },
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletons.buttonVideo
                        )
                    }
                }
            }
        }

        if (message.isNotBlank()) {
            item {
                Text(message, modifier = Modifier.testTag("message"), color = Cyan)
            }
        }

        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Recentes",
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                TextButton(onClick = { updateRecents(emptyList()) }, content = ComposableSingletons.textLimpar)
            }
        }

        val recentContent = RecentCallsItemContent(recents, { number = it.number }, formatter)
        items(
            count = recents.size,
            key = RecentCallsItemsKey({ "${it.timestamp}-${it.number}" }, recents),
            contentType = RecentCallsItemsContentType(RecentCallsItemsNullContentType, recents),
            itemContent = { index -> recentContent(this, index) }
        )

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Contatos", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (!contactsGranted) {
                    Button(
                        onClick = { contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS) },
                        content = ComposableSingletons.textPermitirContatos
                    )
                }
            }
        }

        items(visibleContacts) { contact ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { number = contact.phone }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text(contact.name.ifBlank { contact.phone }, color = Color.White, fontSize = 15.sp)
                Text(contact.phone, color = Muted, fontSize = 12.sp)
            }
        }
    }

    if (showActivation) {
        DeviceActivationDialog(
            onClose = { showActivation = false },
            onConfigured = { c ->
                showActivation = false
                voice.register(c.username, c.password, c.server, c.useTls)
                VoiceService.ensureRunning(context)
                // The account is stored now, so the password field can stay empty like a saved profile.
                server = c.server
                user = c.username
                tls = c.useTls
            }
        )
    }

    if (notificationPrompt) {
        AlertDialog(
            onDismissRequest = { notificationPrompt = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        notificationPrompt = false
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    content = ComposableSingletons.textAbrirNotificacoes
                )
            },
            dismissButton = {
                TextButton(onClick = { notificationPrompt = false }, content = ComposableSingletons.textAgoraNao)
            },
            title = ComposableSingletons.textNotificacoesDeChamadas,
            text = ComposableSingletons.textNotificacoesPrecisam
        )
    } else if (fullScreenPrompt) {
        AlertDialog(
            onDismissRequest = { fullScreenPrompt = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        fullScreenPrompt = false
                        runCatching {
                            context.startActivity(
                                Intent(
                                    android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                    },
                    content = ComposableSingletons.textAbrirConfiguracao
                )
            },
            dismissButton = {
                TextButton(onClick = { fullScreenPrompt = false }, content = ComposableSingletons.textAgoraNaoConfig)
            },
            title = ComposableSingletons.textChamadasTelaCheia,
            text = ComposableSingletons.textPermissaoAbrirTela
        )
    }
}

@Composable
private fun CallerText(name: String, number: String) {
    Text(name.ifBlank { number }, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    if (name.isNotBlank()) Text(number, color = Muted, fontSize = 14.sp)
}

@Composable
private fun VideoBadge() {
    Surface(
        shape = RoundedCornerShape(50),
        color = Cyan,
        content = ComposableSingletons.textChamadaDeVideo
    )
}

@Composable
private fun DialPad(onDigit: (Char) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("123", "456", "789", "*0#").forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { digit ->
                    FilledTonalButton(onClick = { onDigit(digit) }, modifier = Modifier.weight(1f)) {
                        Text(digit.toString(), fontSize = 20.sp)
                    }
                }
            }
        }
    }
}

private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

private fun parseQrSipConfig(text: String?): QrSipConfig? {
    if (text.isNullOrBlank()) return null
    val config = runCatching {
        val json = JSONObject(text)
        // optString turns a JSON null into "null", so null values count as missing.
        fun field(key: String) = if (json.isNull(key)) "" else json.optString(key)
        QrSipConfig(
            server = field("server"),
            username = field("username"),
            password = field("password"),
            useTls = json.optBoolean("use_tls", true)
        )
    }.getOrNull() ?: return null
    return config.takeIf {
        it.server.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank()
    }
}

private fun loadPhoneContacts(context: Context): List<PhoneContact> {
    val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
    val nameColumn = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
    val numberColumn = ContactsContract.CommonDataKinds.Phone.NUMBER
    val contacts = mutableListOf<PhoneContact>()
    context.contentResolver.query(phone, arrayOf(nameColumn, numberColumn), null, null, "$nameColumn ASC")
        ?.use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow(nameColumn)
            val numberIndex = cursor.getColumnIndexOrThrow(numberColumn)
            while (cursor.moveToNext()) {
                val number = cursor.getString(numberIndex).orEmpty()
                if (number.isNotBlank()) contacts += PhoneContact(cursor.getString(nameIndex).orEmpty(), number)
            }
        }
    return contacts
}

private fun loadRecentCalls(context: Context): List<CallHistoryEntry> {
    val raw = context.getSharedPreferences(RECENTS_PREFS, Context.MODE_PRIVATE).getString(RECENTS_KEY, null)
        ?: return emptyList()
    return runCatching {
        val array = JSONArray(raw)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            CallHistoryEntry(
                number = item.optString("number"),
                name = item.optString("name"),
                incoming = item.optBoolean("incoming"),
                video = item.optBoolean("video"),
                timestamp = item.optLong("timestamp")
            )
        }
    }.getOrDefault(emptyList())
}

private fun saveRecentCalls(context: Context, entries: List<CallHistoryEntry>) {
    val array = JSONArray()
    entries.take(RECENTS_LIMIT).forEach { entry ->
        array.put(
            JSONObject()
                .put("number", entry.number)
                .put("name", entry.name)
                .put("incoming", entry.incoming)
                .put("video", entry.video)
                .put("timestamp", entry.timestamp)
        )
    }
    context.getSharedPreferences(RECENTS_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(RECENTS_KEY, array.toString())
        .apply()
}
