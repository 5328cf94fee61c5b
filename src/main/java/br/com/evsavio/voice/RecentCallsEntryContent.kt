/*
 * Renders one recent-call row. A left column fills the spare width and shows the name over the
 * number. A right-aligned column shows the call's direction and type over its time, formatted by
 * the formatter the caller passes in.
 */
package br.com.evsavio.voice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

@Composable
fun RecentCallsEntryContent(entry: CallHistoryEntry, formatter: SimpleDateFormat) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column whatever width the right column leaves, so a long name is
        // cut to one line instead of pushing the date off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                entry.name.ifBlank { entry.number },
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            Text(entry.number, color = Muted, fontSize = 12.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                (if (entry.incoming) "Recebida" else "Realizada") + if (entry.video) " · vídeo" else "",
                color = Muted,
                fontSize = 12.sp
            )
            // Date takes the timestamp as epoch milliseconds. The pattern and the time zone come
            // entirely from the formatter.
            Text(formatter.format(Date(entry.timestamp)), color = Muted, fontSize = 12.sp)
        }
    }
}
