// Part of the stand-in for the app's PHP backend (see StubServer.kt): the state and every api/*.php
// path, with the field names the app's clients send and read.
package com.valnetix.stub

import com.google.gson.GsonBuilder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal class Upload(val fileName: String, val contentType: String, val bytes: ByteArray)

/** One request: its query, form, multipart or JSON fields in [params], uploaded files in [files]. */
internal class Req(val host: String) {
    val params = LinkedHashMap<String, String>()
    val files = LinkedHashMap<String, Upload>()
    operator fun get(key: String) = params[key]
    fun int(key: String) = params[key]?.trim()?.toIntOrNull()
}

internal class Reply(val code: Int, val body: Any?)

/** An account keeps every field registration sent (password included) in [fields]. */
internal class Account(val id: Int, val type: String, val fields: MutableMap<String, String>) {
    var premiumUntil: LocalDateTime? = null
    val premium get() = premiumUntil?.isAfter(LocalDateTime.now()) == true
    operator fun get(key: String) = fields[key].orEmpty()
    fun opt(key: String) = fields[key]?.takeIf { it.isNotEmpty() }
}

/** A message as the app's ChatMessage reads it. */
internal data class Msg(
    val id: Int, val sender_id: Int, val sender_type: String, val receiver_id: Int, val receiver_type: String,
    val message: String, val timestamp: String, var is_read: Int = 0, val file_path: String? = null, val file_type: String? = null
)

/** A premium order at the payment provider and, for its account, a bill. */
internal class Order(val orderId: String, val accountId: Int, val amount: Double, val sdkToken: String, val invoiceNo: String, val createdAt: String) {
    var paid = false
    var utr = ""
}

internal class Backend {
    private val accounts = LinkedHashMap<Int, Account>()
    private val sessions = HashMap<String, Int>()
    private val pendingSignIns = HashMap<String, Pair<Int, String>>() // temp token -> account id, one-time code
    val lastCodes = HashMap<String, String>()
    private val messages = ArrayList<Msg>()
    private val conversationIds = HashMap<Set<Int>, Int>()
    private val signals = HashMap<Int, MutableList<Msg>>()
    private val openCalls = HashSet<Set<Int>>() // the two account ids of each call offered and not yet ended
    private val blocks = HashSet<Pair<Int, Int>>() // blocker id to blocked id
    private val reports = ArrayList<Map<String, String>>()
    private val orders = LinkedHashMap<String, Order>()
    val files = HashMap<String, Upload>()
    private var nextAccountId = 1
    private var nextMessageId = 1
    private val random = SecureRandom()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    val routes: Map<String, (Req) -> Reply> = mapOf(
        "api/loginandriod.php" to ::signIn,
        "api/login_user.php" to ::verifyCode,
        "api/forgot_password.php" to ::forgotPassword,
        "api/register_user.php" to ::register,
        "api/search_work_api.php" to ::searchWork,
        "api/get_nearby_users.php" to ::nearby,
        "adversting.php" to { r -> Reply(200, StubServer.IMAGES.keys.filter { it.startsWith("adsphoto/") }.map { "http://${r.host}/$it" }) },
        "api/update_fcm_token.php" to authed("user_id") { r, a -> a.fields["fcm_token"] = r["fcm_token"].orEmpty(); ok(true, "Token updated") },
        "api/get_my_profile.php" to authed("my_id") { r, a -> ok("success" to true, "user" to profile(a, r.host)) },
        "api/update_profile.php" to authed("my_id", ::updateProfile),
        "api/update_location.php" to authed("my_id", ::updateLocation),
        "api/update_password.php" to authed("my_id") { r, a ->
            val password = r["new_password"]
            if (password.isNullOrEmpty()) ok(false, "New password is required")
            else { a.fields["password"] = password; ok(true, "Password updated") }
        },
        "api/get_conversations.php" to authed("my_id", ::conversations),
        "api/get_messages.php" to authed("my_id", ::getMessages),
        "api/send_message.php" to authed("sender_id", ::sendMessage),
        "api/call_signal.php" to authed(null, ::callSignal),
        "api/get_call_signals.php" to authed("my_id") { _, a -> ok("success" to true, "messages" to (signals.remove(a.id) ?: emptyList<Msg>())) },
        "api/toggle_block.php" to authed("my_id") { r, a ->
            val target = r.int("target_id")?.let { accounts[it] } ?: return@authed ok(false, "User not found")
            val blocked = if (blocks.remove(a.id to target.id)) false else blocks.add(a.id to target.id)
            ok("success" to true, "is_blocked" to blocked, "message" to if (blocked) "User blocked" else "User unblocked")
        },
        "api/report_user.php" to authed("my_id") { r, _ -> reports += r.params - "token"; ok(true, "Report submitted") },
        "api/get_my_bills.php" to authed("user_id") { _, a ->
            ok("success" to true, "bills" to orders.values.filter { it.accountId == a.id }.reversed().map(::bill))
        },
        "api/get_phonepe_token.php" to authed("user_id") { _, a ->
            val o = newOrder(a)
            ok("success" to true, "message" to "Order created", "sdkToken" to o.sdkToken, "orderId" to o.orderId, "amount" to o.amount)
        },
        "api/verify_payment.php" to authed("my_id", ::verifyPayment),
    )

    // ---------- accounts and sign-in ----------

    /** A new account from registration's fields; null when the username is missing or taken. */
    fun addAccount(fields: Map<String, String>): Account? {
        val username = fields["username"]?.trim().orEmpty()
        if (username.isEmpty() || accounts.values.any { it["username"] == username }) return null
        val accountFields = (fields - "token").toMutableMap().apply { put("username", username) }
        return Account(nextAccountId++, accountFields["account_type"]?.ifBlank { null } ?: "user", accountFields).also { accounts[it.id] = it }
    }

    /** The push token update_fcm_token.php last kept for this username. */
    fun fcmToken(username: String) = accounts.values.find { it["username"] == username }?.opt("fcm_token")

    /** Password check; the one-time code for the temp token goes to the log (the SMS gateway's stand-in). */
    private fun signIn(r: Req): Reply {
        val a = accounts.values.find { it["username"] == r["username"]?.trim() }
        if (a == null || r["password"] == null || a["password"] != r["password"]) return ok("success" to 0, "message" to "Invalid username or password")
        val temp = newToken()
        val code = "%06d".format(random.nextInt(1_000_000))
        pendingSignIns[temp] = a.id to code
        lastCodes[a["username"]] = code
        println("OTP for ${a["username"]}: $code")
        return ok("success" to 1, "message" to "OTP sent", "username" to a["username"], "temp_token" to temp, "phone" to a["mobile"], "table_source" to a.type)
    }

    private fun verifyCode(r: Req): Reply {
        val pending = pendingSignIns[r["token"]]
        val a = pending?.let { accounts[it.first] }
        if (a == null || a["username"] != r["username"]?.trim() || pending.second != r["otp"]?.trim()) return ok(false, "Invalid code")
        pendingSignIns.remove(r["token"])
        val session = newToken()
        sessions[session] = a.id
        return ok("success" to true, "message" to "Login successful", "data" to user(a, r.host), "token" to session, "table_source" to a.type)
    }

    private fun forgotPassword(r: Req): Reply {
        val a = accounts.values.find { it["username"] == r["username"]?.trim() && it["mobile"] == r["mobile"]?.trim() }
        val password = r["new_password"]
        if (a == null) return ok(false, "No account with this username and mobile number")
        if (password.isNullOrEmpty()) return ok(false, "New password is required")
        a.fields["password"] = password
        return ok(true, "Password updated")
    }

    /** Registration: every field kept; the photo file stored and served back under the returned path. */
    private fun register(r: Req): Reply {
        val a = addAccount(r.params) ?: return ok("success" to false, "status" to "error",
            "message" to if (r["username"].isNullOrBlank()) "Username is required" else "Username already exists")
        (r.files["photo"] ?: r.files.values.firstOrNull())?.let { a.fields["photo"] = store(a.id, "photo", it) }
        return ok("success" to true, "status" to "success", "message" to "Registration successful", "user_id" to a.id, "photo" to a.opt("photo"))
    }

    private fun searchWork(r: Req): Reply {
        val query = r["query"].orEmpty().trim().lowercase()
        return Reply(200, accounts.values.map { it["work"].trim() }
            .filter { it.isNotEmpty() && it.lowercase().contains(query) }.distinctBy { it.lowercase() })
    }

    /** Accounts whose location lies within radius km of the point (haversine). */
    private fun nearby(r: Req): Reply {
        val lat = r["latitude"]?.toDoubleOrNull()
        val lng = r["longitude"]?.toDoubleOrNull()
        val radius = r["radius"]?.toDoubleOrNull()
        if (lat == null || lng == null || radius == null) return ok("success" to false, "message" to "latitude, longitude and radius are required", "users" to emptyList<Any>())
        val users = accounts.values.filter { a ->
            val aLat = a["latitude"].toDoubleOrNull()
            val aLng = a["longitude"].toDoubleOrNull()
            aLat != null && aLng != null && km(lat, lng, aLat, aLng) <= radius
        }.map { a -> user(a, r.host) }
        return ok("success" to true, "users" to users)
    }

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    // ---------- profiles ----------

    private fun updateProfile(r: Req, a: Account): Reply {
        val username = r["username"]?.trim()
        if (username != null && accounts.values.any { it !== a && it["username"] == username }) return ok(false, "Username already exists")
        for (key in listOf("name", "username", "email", "mobile", "country_code", "work", "gender", "age")) r[key]?.let { a.fields[key] = it.trim() }
        for (key in listOf("photo", "video")) r.files[key]?.takeIf { it.bytes.isNotEmpty() }?.let { a.fields[key] = store(a.id, key, it) }
        return ok(true, "Profile updated")
    }

    private fun updateLocation(r: Req, a: Account): Reply {
        val lat = r["latitude"]?.toDoubleOrNull()
        val lng = r["longitude"]?.toDoubleOrNull()
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) return ok(false, "Invalid location")
        a.fields["latitude"] = lat.toString()
        a.fields["longitude"] = lng.toString()
        return ok(true, "Location updated")
    }

    // ---------- conversations, messages, calls ----------

    /** One entry per partner, newest first; since_id keeps only those with a message after it. */
    private fun conversations(r: Req, a: Account): Reply {
        val since = r.int("since_id") ?: 0
        val list = messages.filter { it.sender_id == a.id || it.receiver_id == a.id }
            .groupBy { if (it.sender_id == a.id) it.receiver_id else it.sender_id }
            .filter { it.value.last().id > since && accounts[it.key] != null }
            .entries.sortedByDescending { it.value.last().id }
            .map { (partnerId, thread) ->
                val last = thread.last()
                val p = accounts.getValue(partnerId)
                mapOf(
                    "id" to conversationIds[setOf(a.id, partnerId)], "partner_id" to partnerId, "partner_type" to p.type,
                    "last_message_time" to last.timestamp, "unread_count" to thread.count { it.receiver_id == a.id && it.is_read == 0 },
                    "last_message" to last.message, "partner_name" to p["name"], "partner_photo" to p.opt("photo"),
                    "partner_work" to p.opt("work"), "file_path" to last.file_path, "file_type" to last.file_type
                )
            }
        return ok("success" to true, "conversations" to list)
    }

    /** The thread with other_id after since_id, oldest first; what the other sent me is now read. */
    private fun getMessages(r: Req, a: Account): Reply {
        val other = r.int("other_id") ?: return ok(false, "other_id is required")
        val since = r.int("since_id") ?: 0
        val thread = messages.filter {
            it.id > since && ((it.sender_id == a.id && it.receiver_id == other) || (it.sender_id == other && it.receiver_id == a.id))
        }
        thread.filter { it.receiver_id == a.id }.forEach { it.is_read = 1 }
        return ok("success" to true, "messages" to thread)
    }

    /**
     * Text or multipart media (media_file, file_type). Refused when the receiver blocked the sender;
     * past FREE_MESSAGES without an active subscription, the sender gets the payment demand for its
     * open premium order (a new one when none is open) instead of a stored message.
     */
    private fun sendMessage(r: Req, a: Account): Reply {
        val to = r.int("receiver_id")?.let { accounts[it] } ?: return ok(false, "Receiver not found")
        if ((to.id to a.id) in blocks) return ok("success" to false, "is_blocked" to true, "message" to "You cannot message this user")
        val media = r.files["media_file"]
        if (r["message"].isNullOrBlank() && media == null) return ok(false, "Message is empty")
        if (!a.premium && messages.count { it.sender_id == a.id } >= FREE_MESSAGES) {
            val o = orders.values.lastOrNull { it.accountId == a.id && !it.paid } ?: newOrder(a)
            return ok("success" to false, "payment_required" to true, "amount" to o.amount, "orderId" to o.orderId,
                "sdkToken" to o.sdkToken, "message" to "Your free messages are used up: subscribe to keep chatting")
        }
        val m = Msg(nextMessageId++, a.id, r["sender_type"] ?: a.type, to.id, r["receiver_type"] ?: to.type, r["message"].orEmpty(), now(),
            file_path = media?.let { store(a.id, "chat", it) }, file_type = media?.let { r["file_type"] ?: it.contentType })
        conversationIds.getOrPut(setOf(a.id, to.id)) { conversationIds.size + 1 }
        messages += m
        return ok("success" to true, "message" to "Message sent", "data" to m)
    }

    /**
     * Queues a call signal for its receiver; get_call_signals.php hands each out once, as a ChatMessage:
     * sender/receiver ids and types as usual, file_type = the action ("offer", "answer", "candidate",
     * "hangup", "decline", "call_connected"), and message = a JSON object of the same string keys an
     * RTC_SIGNAL push carries (type, action, payload, is_video, sender_id, sender_type, sender_name,
     * sender_photo), to be put as extras on MyFirebaseMessagingService.ACTION_RTC_SIGNAL.
     * An empty my_name / my_photo falls back to the sender's account. A call between two accounts is open from
     * its offer until the first hangup or decline between them; a hangup or decline with no open call is not queued.
     */
    private fun callSignal(r: Req, a: Account): Reply {
        val to = r.int("receiver_id")?.let { accounts[it] } ?: return ok(false, "Receiver not found")
        val action = r["action"].orEmpty()
        when (action) {
            "offer" -> openCalls += setOf(a.id, to.id)
            "hangup", "decline" -> if (!openCalls.remove(setOf(a.id, to.id))) return ok(true, "Signal sent")
        }
        val push = linkedMapOf(
            "type" to "RTC_SIGNAL", "action" to action, "payload" to r["payload"].orEmpty(), "is_video" to r["is_video"].orEmpty(),
            "sender_id" to a.id.toString(), "sender_type" to a.type, "sender_name" to (r["my_name"]?.ifEmpty { null } ?: a["name"]),
            "sender_photo" to (r["my_photo"]?.ifEmpty { null } ?: a["photo"])
        )
        signals.getOrPut(to.id) { ArrayList() } += Msg(nextMessageId++, a.id, a.type, to.id, r["receiver_type"] ?: to.type,
            gson.toJson(push), now(), file_type = action)
        return ok(true, "Signal sent")
    }

    // ---------- bills, orders, premium ----------

    private fun newOrder(a: Account): Order {
        val o = Order("ORD" + System.currentTimeMillis() + random.nextInt(1000), a.id, PREMIUM_PRICE, newToken(),
            "INV%05d".format(orders.size + 1), now())
        orders[o.orderId] = o
        return o
    }

    private fun bill(o: Order) = mapOf(
        "invoice_no" to o.invoiceNo, "utr_number" to o.utr, "amount" to o.amount, "created_at" to o.createdAt,
        "status" to if (o.paid) "success" else "pending", "sdkToken" to o.sdkToken, "orderId" to o.orderId
    )

    /** The order lookup: unpaid answers success=false, state PENDING; paid, the premium state. */
    private fun verifyPayment(r: Req, a: Account): Reply {
        val o = orders[r["order_id"]]?.takeIf { it.accountId == a.id } ?: return ok(false, "Order not found")
        if (!o.paid) return ok("success" to false, "state" to "PENDING", "message" to "Payment pending", "isPremiumActive" to a.premium,
            "subscription_until" to a.premiumUntil?.takeIf { a.premium }?.format(TIME))
        return ok("success" to true, "state" to "COMPLETED", "message" to "Payment successful", "isPremiumActive" to a.premium,
            "subscription_until" to a.premiumUntil?.format(TIME))
    }

    fun markOrderPaid(orderId: String): Boolean {
        val o = orders[orderId] ?: return false
        if (o.paid) return true
        o.paid = true
        o.utr = "UTR" + (100000000 + random.nextInt(900000000))
        val a = accounts.getValue(o.accountId)
        a.premiumUntil = (a.premiumUntil?.takeIf { a.premium } ?: LocalDateTime.now()).plusDays(PREMIUM_DAYS)
        return true
    }

    // ---------- helpers ----------

    private fun authed(idKey: String?, handler: (Req, Account) -> Reply): (Req) -> Reply = { r ->
        val a = sessions[r["token"]?.trim()]?.let { accounts[it] }
        if (a == null || (idKey != null && r[idKey] != null && r.int(idKey) != a.id)) Reply(401, mapOf("success" to false, "message" to "Invalid or expired token"))
        else handler(r, a)
    }

    /** The app loads an account's own photo and video as given, so they go out as full addresses on [host]. */
    private fun address(host: String, path: String?) = path?.let { "http://$host/$it" }

    private fun user(a: Account, host: String): Map<String, Any?> = linkedMapOf<String, Any?>("id" to a.id).apply {
        for (key in listOf("name", "email", "country_code", "mobile", "work", "gender", "age", "latitude", "longitude", "username")) put(key, a.opt(key))
        for (key in listOf("photo", "video")) put(key, address(host, a.opt(key)))
        put("is_premium", a.premium)
    }

    private fun profile(a: Account, host: String) = mapOf(
        "name" to a["name"], "username" to a["username"], "email" to a["email"], "mobile" to a["mobile"],
        "country_code" to a["country_code"], "work" to a["work"], "gender" to a["gender"], "age" to (a["age"].toIntOrNull() ?: 0),
        "latitude" to (a["latitude"].toDoubleOrNull() ?: 0.0), "longitude" to (a["longitude"].toDoubleOrNull() ?: 0.0),
        "photo" to address(host, a.opt("photo")), "video" to address(host, a.opt("video"))
    )

    private fun store(owner: Int, kind: String, upload: Upload): String {
        val ext = upload.fileName.substringAfterLast('.', "").filter { it.isLetterOrDigit() }.ifEmpty { "bin" }
        val path = "uploads/${kind}_${owner}_${files.size + 1}.$ext"
        files[path] = upload
        return path
    }

    private fun newToken() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun now(): String = LocalDateTime.now().format(TIME)
    private fun ok(success: Boolean, message: String) = ok("success" to success, "message" to message)
    private fun ok(vararg fields: Pair<String, Any?>) = Reply(200, linkedMapOf(*fields))

    companion object {
        const val FREE_MESSAGES = 5
        const val PREMIUM_PRICE = 99.0
        const val PREMIUM_DAYS = 30L
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
