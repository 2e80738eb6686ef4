// Stand-in for the PhonePe checkout SDK's new-card payment mode: the card fields only.
package com.valdano.intent.sdk.api.models.transaction.paymentMode

data class NewCardPaymentMode(
    val cardNumber: String,
    val cvv: String,
    val expiryMonth: String,
    val expiryYear: String,
    val cardHolderName: String
)
