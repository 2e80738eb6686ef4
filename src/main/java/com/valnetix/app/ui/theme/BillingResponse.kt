/*
 * Wraps a billing reply: a success flag and its bills, empty by default.
 */
package com.valnetix.app.ui.theme

data class BillingResponse(
    val success: Boolean = false,
    val bills: List<BillRecord> = emptyList()
)
