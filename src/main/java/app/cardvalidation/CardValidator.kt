/*
 * Checks a new card's number, expiry month, expiry date, CVV and holder name in that order,
 * stopping at the first rule that fails; validate returns true only when none fails and leaves
 * that rule's reason in the shared lastErrorMessage, or null on a pass.
 */
package app.cardvalidation

import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import services.ValidationService
import java.time.YearMonth

/** The card rules; the reason of the last failure stays in lastErrorMessage (null after a pass). */
object CardValidator {
    var lastErrorMessage: String? = null

    fun validate(paymentMode: NewCardPaymentMode, validationService: ValidationService): Boolean {
        val number = paymentMode.cardNumber.replace(" ", "")
        val month = paymentMode.expiryMonth.toIntOrNull()
        // Years under 100 get 2000 added, so "27" is 2027; a card expiring in the current month
        // passes, as only earlier months fail.
        val year = paymentMode.expiryYear.toIntOrNull()?.let { if (it < 100) it + 2000 else it }
        lastErrorMessage = when {
            number.length !in 12..19 || !number.all { it.isDigit() } || !passesLuhn(number) -> "Invalid card number"
            month == null || month !in 1..12 -> "Invalid expiry month"
            year == null || YearMonth.of(year, month).isBefore(YearMonth.now()) -> "Card has expired"
            paymentMode.cvv.length !in 3..4 || !paymentMode.cvv.all { it.isDigit() } -> "Invalid CVV"
            paymentMode.cardHolderName.isBlank() -> "Card holder name is missing"
            else -> null
        }
        return lastErrorMessage == null
    }

    /**
     * Luhn check on a digits-only string: from the right every second digit is doubled, less 9
     * past 9 (7 gives 14, then 5), and the sum must end in 0.
     */
    private fun passesLuhn(number: String) = number.reversed().mapIndexed { i, c ->
        val d = c.digitToInt() * (if (i % 2 == 1) 2 else 1)
        if (d > 9) d - 9 else d
    }.sum() % 10 == 0
}
