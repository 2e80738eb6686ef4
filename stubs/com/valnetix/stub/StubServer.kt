// Stand-in for the app's PHP backend (the api/*.php paths every client calls), for the SMS gateway
// (one-time sign-in codes are printed to this server's own log, never sent), for the ad feed
// (adversting.php and the images it lists) and for the payment provider's order lookup (every order
// answers unpaid; only a test's own in-JVM call, markOrderPaid, can mark one paid).
// Plain HTTP on 127.0.0.1, all state in memory. Start: `main(arrayOf("8080"))` (port 0 = any free
// port) or `StubServer.start(port)` from a test in the same JVM.
package com.valnetix.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.management.ObjectName
import okhttp3.MultipartReader
import okio.Buffer

/**
 * The in-JVM controls a test may use. Registered once per JVM with the platform MBean server under
 * [StubServer.OBJECT_NAME], so a test in any class loader (Robolectric loads classes per sandbox)
 * reaches the one running server and its state.
 */
interface StubServerMBean {
    fun getPort(): Int
    fun markOrderPaid(orderId: String): Boolean
    fun lastCode(username: String): String?
    fun fcmToken(username: String): String?
    fun addAccount(fields: Map<String, String>): Int
    fun offline(offline: Boolean)
}

class StubServer private constructor(port: Int) : StubServerMBean {
    private val backend = Backend()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    @Volatile private var offline = false
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        http.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        http.executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
        http.start()
    }

    override fun getPort() = http.address.port
    val url get() = "http://127.0.0.1:${getPort()}"

    /** The payment provider's side of a payment: the order is paid and its account premium. */
    override fun markOrderPaid(orderId: String) = synchronized(backend) { backend.markOrderPaid(orderId) }
    override fun lastCode(username: String) = synchronized(backend) { backend.lastCodes[username] }
    override fun fcmToken(username: String) = synchronized(backend) { backend.fcmToken(username) }
    override fun addAccount(fields: Map<String, String>) = synchronized(backend) { backend.addAccount(fields)?.id ?: -1 }
    /** A network blip: while offline, every request is answered 503 and nothing changes. */
    override fun offline(offline: Boolean) { this.offline = offline }
    fun stop() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        try {
            if (offline) return send(ex, 503, "application/json", """{"success":false,"message":"Service unavailable"}""".toByteArray())
            val path = ex.requestURI.rawPath.trimStart('/')
            val r = Req(ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${getPort()}")
            r.params += form(ex.requestURI.rawQuery)
            parseBody(r, ex.requestHeaders.getFirst("Content-Type").orEmpty(), ex.requestBody.readBytes())
            val handler = backend.routes[path]
            if (handler != null) {
                val (code, json) = synchronized(backend) { handler(r).let { it.code to gson.toJson(it.body) } }
                send(ex, code, "application/json; charset=utf-8", json.toByteArray())
                return
            }
            val file = synchronized(backend) { backend.files[path] } ?: IMAGES[path]
            if (file != null) send(ex, 200, file.contentType, file.bytes)
            else send(ex, 404, "application/json", """{"success":false,"message":"Not found"}""".toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json", """{"success":false,"message":"Server error"}""".toByteArray())
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Form bodies (URL-decoded by hand), multipart bodies (files kept apart) and JSON objects. */
    private fun parseBody(r: Req, type: String, body: ByteArray) {
        when {
            type.startsWith("multipart/", ignoreCase = true) -> {
                val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1) ?: return
                MultipartReader(Buffer().write(body), boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                        val bytes = part.body.readByteArray()
                        if (fileName == null) r.params[name] = bytes.toString(Charsets.UTF_8)
                        else r.files[name] = Upload(fileName, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                    }
                }
            }
            type.contains("json", ignoreCase = true) || body.firstOrNull() == '{'.code.toByte() -> {
                val json = JsonParser.parseString(body.toString(Charsets.UTF_8))
                if (json.isJsonObject) json.asJsonObject.entrySet().forEach { (k, v) ->
                    if (v.isJsonPrimitive) r.params[k] = v.asString else if (!v.isJsonNull) r.params[k] = v.toString()
                }
            }
            else -> r.params += form(body.toString(Charsets.UTF_8))
        }
    }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    companion object {
        const val OBJECT_NAME = "com.valnetix.stub:type=StubServer"

        /** The images the server ships: the ad feed's ads and the fixed logos the screens load. */
        internal val IMAGES = mapOf(
            "adsphoto/promo.png" to Upload("promo.png", "image/png", png(0xF57C00)),
            "uploadwebphoto/logocf1.png" to Upload("logocf1.png", "image/png", png(0x1565C0)),
            "images/logo.png" to Upload("logo.png", "image/png", png(0x2E7D32)),
        )

        /** Starts a server on 127.0.0.1:[port] (0: any free port); the first one in the JVM is registered for tests. */
        @JvmStatic
        fun start(port: Int): StubServer {
            val server = StubServer(port)
            val jmx = ManagementFactory.getPlatformMBeanServer()
            synchronized(jmx) { if (!jmx.isRegistered(ObjectName(OBJECT_NAME))) jmx.registerMBean(server, ObjectName(OBJECT_NAME)) }
            println("Stub server (backend, SMS codes, ad feed, order lookup) listening on ${server.url}")
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            start(args.firstOrNull()?.toInt() ?: 8080)
        }

        /** A 64×64 PNG of one colour, made in memory. */
        private fun png(rgb: Int, size: Int = 64): ByteArray {
            val raw = ByteArrayOutputStream()
            repeat(size) { raw.write(0); repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
            val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                val typed = type.toByteArray() + body
                data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            chunk("IHDR", Buffer().writeInt(size).writeInt(size).writeByte(8).writeByte(2).write(ByteArray(3)).readByteArray())
            chunk("IDAT", pixels)
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
