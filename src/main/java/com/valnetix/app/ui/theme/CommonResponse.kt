/*
 * Maps a general server reply from JSON through Gson, with each property bound to the key in its
 * SerializedName annotation rather than its Kotlin name.
 */
package com.valnetix.app.ui.theme

import com.google.gson.annotations.SerializedName

data class CommonResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("state")
    val state: String? = null,
    @SerializedName("subscription_until")
    val subscriptionUntil: String? = null,
    @SerializedName("is_applied")
    val isApplied: Int? = 0,
    @SerializedName("isPremiumActive")
    val isPremiumActive: Boolean? = false
)
