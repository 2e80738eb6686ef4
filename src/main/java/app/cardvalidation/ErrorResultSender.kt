package app.cardvalidation

/** Hands a failed card check, with its reason, to its host. */
class ErrorResultSender(private val message: String?, private val host: ViewModelHost) {
    operator fun invoke() = host.onCardValidationError(message)
}
