package com.valnetix.app.ui.theme

/** The signed-in account's own profile, as get_my_profile.php sends it. */
data class UserProfile(
    val name: String = "",
    val username: String = "",
    val email: String = "",
    val mobile: String = "",
    val country_code: String = "",
    val work: String = "",
    val gender: String = "",
    val age: Int = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val photo: String? = null,
    val video: String? = null
)
