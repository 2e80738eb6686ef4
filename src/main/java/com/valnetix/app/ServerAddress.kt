package com.valnetix.app

/**
 * The one setting that points every fixed server address of the app at another server: the JVM
 * system property `valnetix.server` (for example `http://127.0.0.1:8080`). When it is set, the
 * scheme and host of a fixed address are replaced by it; unset, the address stays as written.
 */
object ServerAddress {
    const val PROPERTY = "valnetix.server"

    @JvmStatic
    fun of(url: String): String {
        val server = System.getProperty(PROPERTY)?.trimEnd('/') ?: return url
        val host = Regex("^[a-z]+://[^/]+").find(url) ?: return url
        return server + url.substring(host.range.last + 1)
    }
}
