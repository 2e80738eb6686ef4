/*
 * Turns a per-conversation key function into a lookup by list index.
 */
package com.valnetix.app.ui.theme

internal class ConversationListKeyAt(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
