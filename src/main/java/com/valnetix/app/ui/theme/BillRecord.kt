/*
 * Holds one bill as Gson reads it from a billing reply, including the fields a payment SDK needs.
 */
package com.valnetix.app.ui.theme

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and keys missing from the
 * JSON keep these values.
 */
data class BillRecord(
    val invoice_no: String = "",
    val utr_number: String = "",
    val amount: Double = 0.0,
    val created_at: String = "",
    val status: String = "pending",
    val redirectUrl: String? = null,
    // Payment SDK fields, nullable when absent from the response
    @SerializedName("sdkToken") val sdkToken: String? = null,
    @SerializedName("orderId") val orderId: String? = null,
    @SerializedName("payment_payload") val payment_payload: String = "",
    @SerializedName("payment_checksum") val payment_checksum: String = ""
)
