// Stand-in for the payment SDK's service layer (services.ServiceRegistry, AnalyticsService,
// ValidationService) that app.cardvalidation calls: called members only. Events are kept in lists
// so a caller can see what was sent; nothing leaves the process.
package services

class AnalyticsEvent(val name: String) {
    val params = mutableMapOf<String, Any>()
    fun addParam(key: String, value: Any) { params[key] = value }
}

class AnalyticsService {
    val sentEvents = mutableListOf<AnalyticsEvent>()
    fun createEvent(name: String) = AnalyticsEvent(name)
    fun sendEvent(event: AnalyticsEvent) { sentEvents += event }
}

class ServiceRegistry private constructor() {
    private val services = mapOf<Class<*>, Any>(AnalyticsService::class.java to AnalyticsService())
    fun <T> get(type: Class<T>): T = type.cast(services[type] ?: throw IllegalStateException("no ${type.name}"))

    companion object {
        private val instance = ServiceRegistry()
        fun get() = instance
    }
}

open class ValidationService {
    companion object {
        val loggedEvents = mutableListOf<String>()
        fun logEvent(name: String, params: Map<String, Any>?) { loggedEvents += name }
    }
}
