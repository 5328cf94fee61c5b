/*
 * Maps a list index to a lazy-list key by applying key to items[index].
 */
package br.com.evsavio.voice

class RecentCallsItemsKey(
    private val key: (CallHistoryEntry) -> Any,
    private val items: List<CallHistoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
