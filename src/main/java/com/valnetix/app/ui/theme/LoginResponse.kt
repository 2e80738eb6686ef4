/*
 * Holds a login reply: a required integer success value, with every other field nullable and
 * defaulting to null.
 */
package com.valnetix.app.ui.theme

data class LoginResponse(
    val success: Int,
    val message: String? = null,
    val username: String? = null,
    val temp_token: String? = null,
    val phone: String? = null,
    val table_source: String? = null

)
