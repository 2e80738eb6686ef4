package com.valnetix.app.ui.theme

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.delay

/**
 * Asks the server whether the order is paid, up to 25 times 2 s apart, with the verifying overlay on
 * (setVerifying). A paid answer saves the subscription. onDone runs at the end, paid or not, so a
 * list can reload. Returns whether the order was paid.
 */
suspend fun verifyPaymentStatus(
    chatApi: ChatApiService, userId: Int, userType: String, authToken: String,
    userCache: UserCacheManager, context: Context, setVerifying: (Boolean) -> Unit,
    orderId: String, onDone: () -> Unit
): Boolean {
    setVerifying(true)
    var success = false
    for (attempt in 1..25) {
        if (attempt > 1) delay(2000)
        // Exceptions are swallowed, so a network error costs only one attempt.
        try {
            val verifyResponse = chatApi.verifyPayment(userId, userType, orderId, authToken)
            val verifyBody = verifyResponse.body()
            // Any one of these fields counts as paid; a failed response or null body just moves on
            // to the next attempt.
            if (verifyResponse.isSuccessful && verifyBody != null && (
                verifyBody.success || verifyBody.isPremiumActive == true ||
                verifyBody.state == "COMPLETED" || verifyBody.state == "AUTHORIZED"
            )) {
                userCache.saveSubscriptionData(true, verifyBody.subscriptionUntil)
                Toast.makeText(context, "Premium Activated!", Toast.LENGTH_LONG).show()
                success = true; break
            }
        } catch (_: Exception) {}
    }
    // After 25 misses, about 48 s of waiting, the user sees a pending message rather than a
    // failure.
    if (!success) Toast.makeText(context, "Payment processing...", Toast.LENGTH_LONG).show()
    setVerifying(false)
    onDone()
    return success
}
