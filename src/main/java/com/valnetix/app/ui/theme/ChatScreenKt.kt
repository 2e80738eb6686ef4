package com.valnetix.app.ui.theme

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun runPaymentVerification(
    myId: Int, senderType: String, token: String,
    cache: UserCacheManager, context: Context,
    isVerifyingPayment: MutableState<Boolean>, showPaymentDialog: MutableState<Boolean>,
    phonePeOrderId: MutableState<String>
) {
    isVerifyingPayment.value = true; showPaymentDialog.value = false
    var success = false
    // Poll the payment status up to 25 times, 2 s apart.
    for (attempt in 1..25) {
        if (attempt > 1) delay(2000)
        // Exceptions are swallowed, so a network error costs only one attempt.
        try {
            val verifyResponse = getChatService().verifyPayment(myId, senderType, phonePeOrderId.value, token)
            val verifyBody = verifyResponse.body()
            // Any one of these fields counts as paid; a failed response or null body just moves on
            // to the next attempt.
            if (verifyResponse.isSuccessful && verifyBody != null && (
                verifyBody.success || verifyBody.isPremiumActive == true ||
                verifyBody.state == "COMPLETED" || verifyBody.state == "AUTHORIZED"
            )) {
                cache.saveSubscriptionData(true, verifyBody.subscriptionUntil)
                Toast.makeText(context, "Premium Activated!", Toast.LENGTH_LONG).show()
                phonePeOrderId.value = ""; success = true; break
            }
        } catch (_: Exception) {}
    }
    // After 25 misses, about 48 s of waiting, the user sees a pending message rather than a
    // failure.
    if (!success) Toast.makeText(context, "Payment processing...", Toast.LENGTH_LONG).show()
    isVerifyingPayment.value = false
}
