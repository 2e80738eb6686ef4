package com.valnetix.app.network

/** register_user.php's answer: the new account's id and photo path on success. */
data class RegisterResponse(
    val success: Boolean = false,
    val message: String? = null,
    val user_id: Int? = null,
    val photo: String? = null
)
