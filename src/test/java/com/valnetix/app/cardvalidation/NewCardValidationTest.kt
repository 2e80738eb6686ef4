/*
 * Runs NewCardValidationLambda on the main dispatcher with a real ValidationService. An external
 * host records "ok" or the error message, and the last analytics event from ServiceRegistry is
 * checked against each outcome. An internal B2BPgHostViewModel host instead gets a valid card's
 * result through its callback and an invalid one's error through its view model's LiveData.
 */
package com.valnetix.app.cardvalidation

import android.os.Looper
import app.cardvalidation.NewCardValidationLambda
import app.cardvalidation.ViewModelHost
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import host.B2BPgHostViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import services.AnalyticsService
import services.ServiceRegistry
import services.ValidationService
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class NewCardValidationTest {
    /**
     * The valid card expires in the current month, with a zero-padded month and a two-digit year,
     * so it stays valid whenever the test runs.
     */
    private val now = YearMonth.now()
    private val valid = NewCardPaymentMode("4111 1111 1111 1111", "123", "%02d".format(now.monthValue), "%02d".format(now.year % 100), "A Person")
    private val outcomes = mutableListOf<String?>()
    private val external = object : ViewModelHost {
        override fun onCardValidated() { outcomes += "ok" }
        override fun onCardValidationError(message: String?) { outcomes += message }
    }
    /**
     * The newest event the analytics service sent, read after each validation.
     */
    private val lastEvent get() = ServiceRegistry.get().get(AnalyticsService::class.java).sentEvents.last()

    private fun check(card: NewCardPaymentMode, isExternal: Boolean = true, host: ViewModelHost = external) {
        // Launching on Main and then idling the main looper runs the validation to completion
        // before check returns.
        CoroutineScope(Dispatchers.Main).launch { NewCardValidationLambda(card, ValidationService(), isExternal, host)() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun emptyFieldsAndEachBrokenRuleReachAnExternalHostWithTheReason() {
        // The expired card is given an unpadded month and a four-digit year, unlike the valid one.
        val expired = now.minusMonths(1)
        val cases = listOf(
            valid.copy(cvv = "") to "Card details are empty. Please enter valid card details!",
            valid.copy(cardNumber = "4111111111111112") to "Invalid card number",
            valid.copy(cardNumber = "00000000000") to "Invalid card number",
            valid.copy(expiryMonth = "13") to "Invalid expiry month",
            valid.copy(expiryMonth = "${expired.monthValue}", expiryYear = "${expired.year}") to "Card has expired",
            valid.copy(cvv = "12") to "Invalid CVV",
            valid.copy(cardHolderName = "  ") to "Card holder name is missing",
        )
        for ((card, reason) in cases) {
            check(card)
            assertEquals(reason, outcomes.last())
            // Every failure sends an event carrying success false and the same reason the host
            // received.
            assertEquals(mapOf("isCardValidationSuccess" to false, "cardValidationStatusReason" to reason), lastEvent.params)
        }
        // The last entry ValidationService logged names this as an external validation.
        assertEquals("isExternalCardValidation", ValidationService.loggedEvents.last())
    }

    @Test
    fun aValidCardReachesAnExternalHostAndSendsTheSuccessEvent() {
        check(valid)
        assertEquals(listOf<String?>("ok"), outcomes)
        assertEquals("VALIDATE_CARD_INFO_SDK_FINAL_RESPONSE_SENT", lastEvent.name)
        assertEquals(mapOf("isCardValidationSuccess" to true), lastEvent.params)
    }

    @Test
    fun anInternalHostGetsTheResultThroughItsViewModelAndTheErrorInItsLiveData() {
        val handled = mutableListOf<String>()
        // The callback records the payload id whenever the view model handles a successful
        // validation.
        val host = B2BPgHostViewModel(B2BPgHostViewModel.Payload("card-1"), { handled += it })
        check(valid, isExternal = false, host = host)
        assertEquals(listOf("card-1"), handled)
        // A one-digit CVV fails, and the error lands in the base view model's LiveData instead of
        // a callback.
        check(valid.copy(cvv = "1"), isExternal = false, host = host)
        assertEquals("Invalid CVV", host.viewModelHolder.b2BPgBaseViewModel.errorLiveData.value?.error?.message)
    }
}
