/*
 * Serializable payload of username, otp, token and table_source; every field is required because
 * none has a default.
 */
package com.valnetix.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequest(
    val username: String,
    val otp: String,
    val token: String,
    val table_source: String
)
