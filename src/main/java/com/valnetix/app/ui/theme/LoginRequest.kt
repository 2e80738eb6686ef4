package com.valnetix.app.ui.theme

/** The credentials loginandriod.php checks. */
data class LoginRequest(
    val username: String,
    val password: String
)
