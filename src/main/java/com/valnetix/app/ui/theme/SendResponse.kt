package com.valnetix.app.ui.theme

import com.google.gson.annotations.SerializedName

/**
 * send_message.php's answer: the stored message, or, past the free allowance without a
 * subscription, the payment demand (amount, order id and checkout token) instead.
 */
data class SendResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: ChatMessage? = null,
    @SerializedName("payment_required") val paymentRequired: Boolean = false,
    val amount: Double = 0.0,
    @SerializedName("sdkToken") val sdkToken: String? = null,
    @SerializedName("orderId") val orderId: String? = null,
    @SerializedName("is_blocked") val isBlocked: Boolean = false
)
