package br.com.evsavio.voice

/**
 * Ignores the item and always returns null, so no entry gets a key of its own.
 */
object RecentCallsItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
