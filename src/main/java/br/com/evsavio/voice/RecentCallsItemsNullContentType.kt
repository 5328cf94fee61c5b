package br.com.evsavio.voice

/**
 * Ignores the item and always returns null, so every entry shares the same content type.
 */
object RecentCallsItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
