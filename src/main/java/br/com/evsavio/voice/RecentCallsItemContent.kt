/*
 * Renders one row of a lazy list of call history entries: the invoke operator looks up the entry
 * at the given index, wraps it in a clickable full-width rounded Surface, and passes it with the
 * shared date formatter to RecentCallsEntryContent.
 */
package br.com.evsavio.voice

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

class RecentCallsItemContent(
    private val items: List<CallHistoryEntry>,
    private val onSelect: (CallHistoryEntry) -> Unit,
    private val formatter: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(onSelect, entry) { { onSelect(entry) } },
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF0B1B2E),
            border = BorderStroke(1.dp, Color(0xFF22384F))
        ) {
            RecentCallsEntryContent(entry = entry, formatter = formatter)
        }
    }
}
