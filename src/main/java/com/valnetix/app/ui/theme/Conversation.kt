/*
 * Holds one conversation summary: the partner, the last message with its time and optional
 * attachment path and type, and unread counts.
 */
package com.valnetix.app.ui.theme

data class Conversation(
    val id: Int = 0,
    val partner_id: Int,
    val partner_type: String,
    val last_message_time: String,
    val unread_count: Int,
    val last_message: String,
    val partner_name: String,
    val partner_photo: String? = null,
    val partner_work: String? = null,
    val file_path: String? = null,
    val file_type: String? = null,
    val sender_unread_count: Int = 0,
    val receiver_unread_count: Int = 0
)
