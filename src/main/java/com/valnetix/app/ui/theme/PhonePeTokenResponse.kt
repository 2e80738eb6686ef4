package com.valnetix.app.ui.theme

import com.google.gson.annotations.SerializedName

/** get_phonepe_token.php's answer: the checkout token and order id of a new premium order. */
data class PhonePeTokenResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("sdkToken") val sdkToken: String? = null,
    @SerializedName("orderId") val orderId: String? = null,
    val amount: Double = 0.0
)
