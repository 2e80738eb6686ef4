package app.cardvalidation

/** Whoever asked for a card check: it is handed the outcome. */
interface ViewModelHost {
    fun onCardValidated()
    fun onCardValidationError(message: String?)
}
