/*
 * Checks a new card's details, sends the outcome to analytics and hands the result to one of two
 * paths chosen by isExternal. Empty required fields fail at once; otherwise CardValidator.validate
 * decides, and CardValidator.lastErrorMessage carries the reason when it fails. External callers
 * get MainResultSender or ErrorResultSender on the main thread. The in-app host either has
 * handleResult called or gets a ValidationResult posted to errorLiveData.
 */
package app.cardvalidation

import services.AnalyticsService
import services.ServiceRegistry
import services.ValidationService
import logging.AppLogger
import result.ErrorMessage
import result.ValidationResult
import host.B2BPgHostViewModel
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NewCardPaymentMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When isExternal is false, host must be a B2BPgHostViewModel, because both in-app result paths
 * cast it to that type.
 */
@Suppress("MaxLineLength")
class NewCardValidationLambda(private val paymentMode: NewCardPaymentMode, private val validationService:ValidationService, private val isExternal: Boolean, private val host:ViewModelHost) {

    suspend operator fun invoke() {
        AppLogger.debug(tag = "NewCardAdditionValidation", message = "Validating card details", null)
        // All five fields must be non-empty before the validator runs. The empty case sets
        // lastErrorMessage itself, so the failure branch below still has a reason to log and
        // report.
        val isValid = if (paymentMode.cardNumber.isEmpty() || paymentMode.cvv.isEmpty() ||
            paymentMode.expiryMonth.isEmpty() || paymentMode.expiryYear.isEmpty() ||
            paymentMode.cardHolderName.isEmpty()
        ) {
            CardValidator.lastErrorMessage = "Card details are empty. Please enter valid card details!"
            false
        } else {
            CardValidator.validate(paymentMode, validationService)
        }
        // The explicit comparison with true sends any result other than true down the failure
        // branch.
        if (isValid == true) {
            AppLogger.debug("NewCardAdditionValidation", "Card validation successful", null)
            val uniqueParams = hashMapOf<String, Any>("isCardValidationSuccess" to true)
            // Analytics errors are caught and only logged, so a failed event never stops the
            // result from being delivered below.
            try {
                val analyticsService = ServiceRegistry.get().get(AnalyticsService::class.java)
                val event =
                    analyticsService.createEvent("VALIDATE_CARD_INFO_SDK_FINAL_RESPONSE_SENT")
                uniqueParams.forEach { (key, value) ->
                    event.addParam(key, value)
                }
                analyticsService.sendEvent(event)
            } catch (e: Exception) {
                AppLogger.error("EventDebug", "error in send event")
            }
            if (isExternal) {
                // The sender runs on the main dispatcher, whatever dispatcher invoke was called
                // from.
                withContext(Dispatchers.Main) {
                    MainResultSender(host = host).invoke()
                }
            } else {
                val myViewModel = (host as B2BPgHostViewModel)
                myViewModel.viewModelHolder.b2BPgBaseViewModel.handleResult(
                    myViewModel.payload.element,
                    myViewModel.callback
                )
            }

        } else {
            val errorMessage = CardValidator.lastErrorMessage
            AppLogger.error(
                "NewCardAdditionValidation",
                "Card validation failed: $errorMessage"
            )
            val uniqueParams = hashMapOf<String, Any>("isCardValidationSuccess" to false)
            // The reason is added only when one exists, so the event has the success flag and at
            // most one more param.
            if (errorMessage != null) {
                uniqueParams["cardValidationStatusReason"] = errorMessage
            }
            try {
                val analyticsService = ServiceRegistry.get().get(AnalyticsService::class.java)
                val event =
                    analyticsService.createEvent("VALIDATE_CARD_INFO_SDK_FINAL_RESPONSE_SENT")
                uniqueParams.forEach { (key, value) ->
                    event.addParam(key, value)
                }
                analyticsService.sendEvent(event)
            } catch (e: Exception) {
                AppLogger.error("EventDebug", "error in send event")
            }
            // The external failure path logs an isExternalCardValidation event before sending the
            // error on the main thread. The in-app path uses postValue, which LiveData accepts
            // from any thread, so it needs no context switch.
            if (isExternal) {
                ServiceRegistry.get()
                ValidationService.logEvent("isExternalCardValidation", null)
                withContext(Dispatchers.Main) {
                    ErrorResultSender(
                        message = errorMessage,
                        host = host
                    ).invoke()
                }
            } else {
                (host as B2BPgHostViewModel).viewModelHolder.b2BPgBaseViewModel.errorLiveData.postValue(
                    ValidationResult(ErrorMessage(errorMessage!!))
                )
            }
        }
    }
}
