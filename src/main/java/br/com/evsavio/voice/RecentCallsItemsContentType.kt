/*
 * Maps a list index to its entry's content type by applying contentType to items[index].
 */
package br.com.evsavio.voice

class RecentCallsItemsContentType(
    private val contentType: (CallHistoryEntry) -> Any?,
    private val items: List<CallHistoryEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
