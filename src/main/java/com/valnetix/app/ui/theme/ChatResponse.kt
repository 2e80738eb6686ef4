/*
 * Carries a success flag and a message list, defaulting to false and empty.
 */
package com.valnetix.app.ui.theme

data class ChatResponse(
    val success: Boolean = false,
    val messages: List<ChatMessage> = emptyList()
)
