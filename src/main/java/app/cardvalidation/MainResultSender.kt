package app.cardvalidation

/** Hands a passed card check to its host. */
class MainResultSender(private val host: ViewModelHost) {
    operator fun invoke() = host.onCardValidated()
}
