/*
 * Adapts a per-conversation content type function into the index-based form a lazy list expects.
 */
package com.valnetix.app.ui.theme

internal class ConversationListContentType(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
