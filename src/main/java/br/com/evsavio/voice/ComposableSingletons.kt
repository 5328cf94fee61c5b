/*
 * Holds fixed pieces of Compose UI (labels, icons and icon-plus-label button contents) as lambdas
 * stored in properties of one object, so each lambda is built once and the same instance can be
 * passed to any slot that takes it. The receiver type decides where each one fits: `RowScope.() ->
 * Unit` matches the content parameter of Material3 buttons, whose children are laid out in a row,
 * while plain `() -> Unit` fits slots with no scope, such as a dialog title or body. None of them
 * reads or holds state, so calling order doesn't matter. The file-level suppression silences the
 * naming inspection for these object properties.
 */
@file:Suppress("ObjectPropertyName")

package br.com.evsavio.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal, so the lambdas are visible only inside this module; changing a label here changes it
 * for every caller that shares the property.
 */
internal object ComposableSingletons {
    /**
     * Uses the RowScope receiver even though it holds a single Text, which keeps it assignable to
     * a button's row-scoped content slot.
     */
    val textAbrirNotificacoes: @Composable
    (RowScope.() -> Unit) = {
        Text("Abrir notificações")
    }

    val textAgoraNao: @Composable
    (RowScope.() -> Unit) = {
        Text("Agora não")
    }

    val textNotificacoesDeChamadas: @Composable
    (() -> Unit) = {
        Text("Notificações de chamadas")
    }

    /**
     * Long body text is passed as one literal. Line wrapping is left to Text at layout time.
     */
    val textNotificacoesPrecisam: @Composable
    (() -> Unit) = {
        Text(
                "As notificações precisam estar ativadas para mostrar os botões Atender e Recusar quando o Acme Fone estiver em segundo plano."
                )
    }

    val textAbrirConfiguracao: @Composable
    (RowScope.() -> Unit) = {
        Text("Abrir configuração")
    }

    val textAgoraNaoConfig: @Composable
    (RowScope.() -> Unit) = {
        Text("Agora não")
    }

    val textChamadasTelaCheia: @Composable
    (() -> Unit) = {
        Text("Chamadas em tela cheia")
    }

    val textPermissaoAbrirTela: @Composable
    (() -> Unit) = {
        Text(
                "Ative a permissão para o Acme Fone abrir a tela de atendimento quando o telefone estiver bloqueado ou com outro aplicativo aberto."
                )
    }

    /**
     * Spans the full width and centres the text, so the hint sits centred over whatever field it
     * labels. It is coloured with Muted, like the backspace icon below.
     */
    val textNumeroOuRamal: @Composable
    (() -> Unit) = {
        Text(
                text = "Número ou ramal",
                modifier = Modifier.fillMaxWidth(),
                color = Muted,
                textAlign = TextAlign.Center
                )
    }

    /**
     * The content description gives screen readers the label "Apagar", since the icon has no
     * visible text.
     */
    val iconBackspace: @Composable
    (() -> Unit) = {
        Icon(
                imageVector = Icons.Filled.Backspace,
                contentDescription = "Apagar",
                tint = Muted
                )
    }

    /**
     * Lays out icon, an 8 dp gap, then text. This relies on RowScope placing the children side by
     * side. buttonVideo below repeats the same layout with a different icon and labels.
     */
    val buttonAudio: @Composable
    (RowScope.() -> Unit) = {
        Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = "Ligação de áudio",
                modifier = Modifier.size(24.dp)
                )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
                text = "Áudio",
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp
                )
    }

    val buttonVideo: @Composable
    (RowScope.() -> Unit) = {
        Icon(
                imageVector = Icons.Filled.Videocam,
                contentDescription = "Ligação de vídeo",
                modifier = Modifier.size(24.dp)
                )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
                text = "Vídeo",
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp
                )
    }

    val textPermitirContatos: @Composable
    (RowScope.() -> Unit) = {
        Text("Permitir contatos")
    }

    /**
     * Uses the same colour literal as textSairDaConta, so the two labels match only while both
     * literals stay equal.
     */
    val textLimpar: @Composable
    (RowScope.() -> Unit) = {
        Text(
                text = "Limpar",
                color = Color(0xFFFF7B82)
                )
    }

    /**
     * The audio icon is drawn at 30 dp, while the video and decline icons below use 31 dp, so the
     * three answer controls are not exactly the same size.
     */
    val iconAtenderAudio: @Composable
    (RowScope.() -> Unit) = {
        Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = "Atender com áudio",
                modifier = Modifier.size(30.dp)
                )
    }

    val iconAtenderVideo: @Composable
    (RowScope.() -> Unit) = {
        Icon(
                imageVector = Icons.Filled.Videocam,
                contentDescription = "Atender com vídeo",
                modifier = Modifier.size(31.dp)
                )
    }

    val iconRecusar: @Composable
    (RowScope.() -> Unit) = {
        Icon(
                imageVector = Icons.Filled.CallEnd,
                contentDescription = "Recusar",
                modifier = Modifier.size(31.dp)
                )
    }

    /**
     * The padding is part of the Text itself, so whatever container holds this label gets 14 dp of
     * horizontal and 7 dp of vertical space around it without adding its own.
     */
    val textChamadaDeVideo: @Composable
    (() -> Unit) = {
        Text(
                text = "Chamada de vídeo",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp
                )
    }

    /**
     * maxLines = 1 keeps these small 12 sp labels on one line. textLerQrCode and
     * textSolicitarAtivacao use the same settings.
     */
    val textFechar: @Composable
    (RowScope.() -> Unit) = {
        Text(
                text = "Fechar",
                fontSize = 12.sp,
                maxLines = 1
        )
    }

    val textLerQrCode: @Composable
    (RowScope.() -> Unit) = {
        Text(
                text = "Ler QR Code",
                fontSize = 12.sp,
                maxLines = 1
        )
    }

    val textSolicitarAtivacao: @Composable
    (RowScope.() -> Unit) = {
        Text(
                text = "Solicitar ativação",
                fontSize = 12.sp,
                maxLines = 1
        )
    }

    /**
     * A no-receiver lambda, so it fits label or placeholder slots rather than button content.
     */
    val textServidorSip: @Composable
    (() -> Unit) = {
        Text("Servidor SIP / domínio / IPv4 / IPv6")
    }

    val textUsuarioRamal: @Composable
    (() -> Unit) = {
        Text("Usuário / ramal")
    }

    val textSairDaConta: @Composable
    (RowScope.() -> Unit) = {
        Text(
                text = "Sair da conta",
                color = Color(0xFFFF7B82)
        )
    }
}
