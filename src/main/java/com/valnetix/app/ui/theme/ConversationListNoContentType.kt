package com.valnetix.app.ui.theme

// Default content type for conversation items: none.
internal object ConversationListNoContentType : Function1<Any?, Nothing?> {
    /**
     * Takes any item, so it fits a list of any element type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
