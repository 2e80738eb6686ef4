/*
 * One chat message between a sender and a receiver, each given by id and type, with an optional
 * attachment.
 */
package com.valnetix.app.ui.theme

data class ChatMessage(
    val id: Int,
    val sender_id: Int,
    val sender_type: String,
    val receiver_id: Int,
    val receiver_type: String,
    val message: String,
    val timestamp: String,
    val is_read: Int = 0,
    val file_path: String? = null,
    val file_type: String? = null
)
