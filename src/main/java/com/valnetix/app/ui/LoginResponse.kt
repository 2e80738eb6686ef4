/*
 * Holds a decoded login reply, where temp_token, phone and table_source become null when absent
 * from the input.
 */
package com.valnetix.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val success: Int,
    val temp_token: String? = null,
    val phone: String? = null,
    val table_source: String? = null,
    val message: String
)
