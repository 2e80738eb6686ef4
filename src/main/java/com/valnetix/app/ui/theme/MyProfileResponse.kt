/*
 * Holds a profile request's result: a success flag, an optional profile and a message.
 */
package com.valnetix.app.ui.theme

data class MyProfileResponse(
    val success: Boolean = false,
    val user: UserProfile? = null,
    val message: String? = null
)
