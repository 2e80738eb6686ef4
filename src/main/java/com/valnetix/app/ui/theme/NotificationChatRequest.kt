/*
 * Holds the sender's id, type and name, and an optional photo for a chat notification.
 */
package com.valnetix.app.ui.theme

data class NotificationChatRequest(
    val senderId: String,
    val senderType: String,
    val senderName: String,
    val senderPhoto: String = ""
)
