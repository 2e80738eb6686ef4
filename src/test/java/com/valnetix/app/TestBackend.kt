package com.valnetix.app

import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valnetix.app.model.ApiResponse
import com.valnetix.app.network.User
import com.valnetix.app.ui.theme.UserCacheManager
import com.valnetix.stub.StubServer
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The stub server for tests: started once per JVM on a free port and reached through the platform
 * MBean server, so tests in any Robolectric sandbox share the one server and its state.
 */
object TestBackend {
    const val PASSWORD = "secret1"

    class Session(val user: User, val token: String, val tableSource: String)

    private val jmx = ManagementFactory.getPlatformMBeanServer()
    private val server = ObjectName(StubServer.OBJECT_NAME)
    private val http = OkHttpClient()
    private val gson = Gson()

    /** Starts the server if this JVM has none, points the app at it (`valnetix.server`) and returns its address. */
    fun start(): String {
        synchronized(jmx) { if (!jmx.isRegistered(server)) StubServer.start(0) }
        return "http://127.0.0.1:${jmx.getAttribute(server, "Port")}".also { System.setProperty(ServerAddress.PROPERTY, it) }
    }

    /** Registers an account straight on the server with every field (a location in New Delhi unless given); returns its id. */
    fun register(username: String, vararg fields: Pair<String, String>): Int {
        start()
        val all = mapOf(
            "name" to username.replaceFirstChar { it.uppercase() }, "email" to "$username@mail.example", "username" to username,
            "password" to PASSWORD, "country_code" to "91", "mobile" to "9876543210", "work" to "Plumber", "gender" to "Male",
            "age" to "30", "latitude" to "28.6139", "longitude" to "77.2090", "account_type" to "user"
        ) + fields
        val id = jmx.invoke(server, "addAccount", arrayOf<Any>(all), arrayOf(Map::class.java.name)) as Int
        check(id > 0) { "username $username is taken" }
        return id
    }

    /** Signs in as the app does (password, then the one-time code from the server's log) and saves the session in UserCacheManager. */
    fun signIn(username: String, password: String = PASSWORD): Session {
        val first = gson.fromJson(post("api/loginandriod.php", mapOf("username" to username, "password" to password)), Map::class.java)
        val temp = first["temp_token"] as? String ?: error("sign-in refused: ${first["message"]}")
        val code = lastCode(username)!!
        val body = post("api/login_user.php", mapOf("username" to username, "otp" to code, "token" to temp, "table_source" to first["table_source"] as String))
        val answer: ApiResponse<User> = gson.fromJson(body, object : TypeToken<ApiResponse<User>>() {}.type)
        val session = Session(answer.data!!, answer.token!!, answer.table_source!!)
        UserCacheManager.getInstance(ApplicationProvider.getApplicationContext()).saveLoginData(session.user, session.token, session.tableSource)
        return session
    }

    /** The last one-time code the server printed for this username. */
    fun lastCode(username: String) = jmx.invoke(server, "lastCode", arrayOf<Any>(username), arrayOf(String::class.java.name)) as String?

    /** The push token the server keeps for this username. */
    fun fcmToken(username: String) = jmx.invoke(server, "fcmToken", arrayOf<Any>(username), arrayOf(String::class.java.name)) as String?

    /** The payment provider's side: marks the order paid, so its account turns premium. */
    fun markOrderPaid(orderId: String) = jmx.invoke(server, "markOrderPaid", arrayOf<Any>(orderId), arrayOf(String::class.java.name)) as Boolean

    /** While offline, the server answers every request 503 (a network blip). */
    fun offline(offline: Boolean) { jmx.invoke(server, "offline", arrayOf<Any>(offline), arrayOf(Boolean::class.javaPrimitiveType!!.name)) }

    private fun post(path: String, json: Map<String, String>): String {
        val request = Request.Builder().url("${start()}/$path").post(gson.toJson(json).toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { it.body!!.string() }
    }
}
