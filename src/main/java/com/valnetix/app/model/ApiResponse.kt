package com.valnetix.app.model

/** The server's envelope for one result: success, a message, the data and, on sign-in, the session token. */
data class ApiResponse<T>(
    val success: Boolean = false,
    val message: String? = null,
    val data: T? = null,
    val token: String? = null,
    val table_source: String? = null
)
