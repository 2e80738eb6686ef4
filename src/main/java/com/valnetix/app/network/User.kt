package com.valnetix.app.network

import com.google.gson.annotations.SerializedName

/** An account as the server sends it (sign-in, nearby search) and as the app caches it. */
data class User(
    val id: Int = 0,
    val name: String = "",
    val email: String? = null,
    val country_code: String? = null,
    val mobile: String? = null,
    val work: String? = null,
    val gender: String? = null,
    val age: String? = null,
    val photo: String? = null,
    val video: String? = null,
    val latitude: String? = null,
    val longitude: String? = null,
    val username: String? = null,
    @SerializedName("is_premium")
    val isPremium: Boolean? = null
)
