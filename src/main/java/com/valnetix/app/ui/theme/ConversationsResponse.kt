/*
 * Wraps a success flag and a list of conversations that is empty by default.
 */
package com.valnetix.app.ui.theme

data class ConversationsResponse(
    val success: Boolean = false,
    val conversations: List<Conversation> = emptyList()
)
