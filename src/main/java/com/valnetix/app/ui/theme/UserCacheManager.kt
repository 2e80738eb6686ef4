/*
 * Keeps the signed-in user's session data and an in-memory cache of users keyed by ID, mirrored in
 * the "auth" SharedPreferences file. One shared instance, obtained through getInstance, loads the
 * premium flag and subscription date into StateFlows when it is built and starts a background
 * coroutine that regularly drops expired cache entries. The setters write both the in-memory field
 * and the matching preference key. The getters return the field and read preferences only while
 * the field is null, then keep the result. logout resets both layers together.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import android.util.Log
import com.valnetix.app.network.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ════════════════════════════════════════════════════════════════════════════════
 * USER CACHE MANAGER
 *
 * ✅ Каждый пользователь хранится отдельно по ID
 * ✅ TTL для автодоочистки
 * ════════════════════════════════════════════════════════════════════════════════
 */
class UserCacheManager private constructor(
    private val context: Context,
    private val ttlMillis: Long = 10 * 60 * 1000L,
    private val cleanupIntervalMillis: Long = 60 * 1000L,
    private val maxCacheSize: Int = 1000
) {
    /**
     * Double-checked locking: the volatile read skips the lock once an instance exists, and the
     * second null check inside synchronized stops two threads from each building one.
     */
    companion object {
        @Volatile
        private var instance: UserCacheManager? = null

        fun getInstance(context: Context): UserCacheManager {
            return instance ?: synchronized(this) {
                // applicationContext keeps the singleton from holding an Activity; only context is
                // passed, so TTL (10 min), sweep interval (1 min) and size limit (1000) take their
                // defaults.
                instance ?: UserCacheManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /** Обертка с TTL для пользователей */
    private data class CachedUser(
        val user: User,
        val cachedAt: Long = System.currentTimeMillis(),
        var lastAccessTime: Long = System.currentTimeMillis()
    )

    // ✅ Кэш пользователей в памяти (User-ID → CachedUser)
    private val userCache = ConcurrentHashMap<Int, CachedUser>()

    // ✅ Текущий авторизованный пользователь (кэш для fast access)
    private var cachedUserId: Int? = null
    /**
     * These fields act as a read-through cache over the "auth" preferences; null means not loaded
     * yet, so a getter reads preferences again on each call while the stored key is also missing.
     */
    private var cachedToken: String? = null
    private var cachedTableSource: String? = null
    private var cachedOrderId: String? = null
    private var cachedUserName: String? = null
    private var cachedUserPhoto: String? = null

    // 💎 КЭШИРОВАННЫЕ ПРЕМИУМ ПОЛЯ в StateFlow
    private val _isPremiumFlow = MutableStateFlow(false)
    /**
     * Exposed read-only so only this class changes premium state; a new collector receives the
     * current value at once.
     */
    val isPremiumFlow: StateFlow<Boolean> = _isPremiumFlow.asStateFlow()

    // 💎 Подписка: Дата окончания
    private val _subscriptionUntilFlow = MutableStateFlow<String?>(null)
    val subscriptionUntilFlow: StateFlow<String?> = _subscriptionUntilFlow.asStateFlow()

    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope; Dispatchers.Default
     * runs the sweep off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var cleanupJob: Job? = null

    /**
     * Preferences are read synchronously on whichever thread first calls getInstance.
     */
    init {
        // ✅ ПРИ ИНИЦИАЛИЗАЦИИ: Сразу читаем премиум статус и дату из хранилища
        val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
        _isPremiumFlow.value = prefs.getBoolean("is_premium", false)
        _subscriptionUntilFlow.value = prefs.getString("subscription_until", null)

        // Started after the flows are set, so the log line below reports the loaded values.
        startCleanupTask()
        Log.d("UserCacheManager", "Initialized - Premium: ${_isPremiumFlow.value}, Until: ${_subscriptionUntilFlow.value}")
    }

    // ========== USER MEMORY CACHE ==========

    /**
     * ✅ Сохранить пользователя в кэш (ТОЛЬКО если ID > 0)
     */
    fun putUser(user: User) {
        // 🔥 ЗАЩИТА: Не кэшируем "пустых" или системных пользователей без ID
        if (user.id <= 0) return

        // Replacing an existing entry resets cachedAt and lastAccessTime, so putting a user again
        // renews its TTL.
        userCache[user.id] = CachedUser(user = user)
        enforceMaxSize()
    }

    /**
     * ✅ Получить пользователя по ID из кэша
     */
    fun getUser(userId: Int): User? {
        val cached = userCache[userId] ?: return null

        // Age counts from cachedAt, not lastAccessTime, so reads never extend an entry's life: put
        // at 0, read at 9 min, and it is gone once more than 10 min have passed.
        if (isExpired(cached)) {
            userCache.remove(userId)
            return null
        }

        // lastAccessTime only affects which entry enforceMaxSize evicts first.
        cached.lastAccessTime = System.currentTimeMillis()
        return cached.user
    }

    private fun isExpired(cached: CachedUser): Boolean {
        val now = System.currentTimeMillis()
        // The comparison is strictly greater, so an entry exactly ttlMillis old still counts as
        // fresh.
        return (now - cached.cachedAt) > ttlMillis
    }

    /**
     * Each pass scans the whole map and removes the entry with the smallest lastAccessTime; after
     * one put over the limit (1001 entries), a single pass brings it back to 1000.
     */
    private fun enforceMaxSize() {
        while (userCache.size > maxCacheSize) {
            var oldestKey: Int? = null
            var oldestTime = Long.MAX_VALUE

            for ((key, cached) in userCache) {
                if (cached.lastAccessTime < oldestTime) {
                    oldestTime = cached.lastAccessTime
                    oldestKey = key
                }
            }
            oldestKey?.let { userCache.remove(it) }
        }
    }

    private fun startCleanupTask() {
        // Cancels any earlier loop so a second call cannot leave two sweeps running.
        cleanupJob?.cancel()
        cleanupJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first sweep runs one interval after construction;
                // delay also lets cancellation end the loop.
                delay(cleanupIntervalMillis)
                // ConcurrentHashMap iterators tolerate concurrent changes and support remove, so
                // puts and gets can continue during a sweep.
                val iterator = userCache.iterator()
                while (iterator.hasNext()) {
                    val (_, cached) = iterator.next()
                    if (isExpired(cached)) iterator.remove()
                }
            }
        }
    }

    /**
     * A cancelled scope cannot launch again, so after this the instance still serves reads and
     * writes without periodic sweeps, and getInstance keeps returning it.
     */
    fun stop() {
        cleanupJob?.cancel()
        scope.cancel()
        Log.d("UserCacheManager", "Cache manager stopped and jobs cancelled.")
    }

    fun logout() {
        userCache.clear()
        cachedUserId = null
        cachedToken = null
        cachedTableSource = null
        cachedOrderId = null
        cachedUserName = null
        cachedUserPhoto = null

        _isPremiumFlow.value = false
        _subscriptionUntilFlow.value = null

        // clear() removes every key in the "auth" file, including last_order_id and
        // subscription_until; apply writes to disk asynchronously.
        context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    fun clearCache() {
        logout()
    }

    // ========== HELPER METHODS ==========

    fun saveLoginData(user: User, token: String, tableSource: String) {
        // Trims surrounding whitespace and removes every double-quote character, so a token
        // wrapped in quotes is stored bare.
        val cleanToken = token.trim().replace("\"", "")
        cachedUserId = user.id
        cachedToken = cleanToken
        cachedTableSource = tableSource
        cachedUserName = user.name
        cachedUserPhoto = user.photo

        // A null isPremium counts as false, and so does any exception thrown while reading the
        // property.
        val premium = try { user.isPremium ?: false } catch (e: Exception) { false }
        _isPremiumFlow.value = premium

        // putUser skips IDs of zero or below, but the session fields and preferences are still
        // written for such a user.
        putUser(user)

        // The user ID is stored as a string, which getUserId parses back; subscription_until is
        // not touched here, so any earlier date stays.
        context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .edit()
            .putString("token", cleanToken)
            .putString("userId", user.id.toString())
            .putString("table_source", tableSource)
            .putString("user_name", user.name)
            .putString("user_photo", user.photo)
            .putBoolean("is_premium", premium)
            .apply()
        Log.d("UserCacheManager", "Login saved: ID=${user.id}, Premium=$premium")
    }

    fun saveToken(token: String) {
        val cleanToken = token.trim().replace("\"", "")
        cachedToken = cleanToken
        context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .edit()
            .putString("token", cleanToken)
            .apply()
    }

    /**
     * 💎 Сохранить данные подписки
     */
    fun saveSubscriptionData(isPremium: Boolean, until: String?) {
        // The flows are updated before the preferences, so observers see the change immediately; a
        // null until removes the stored key.
        _isPremiumFlow.value = isPremium
        _subscriptionUntilFlow.value = until

        context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("is_premium", isPremium)
            .putString("subscription_until", until)
            .apply()

        Log.d("UserCacheManager", "Subscription updated: Premium=$isPremium, Until=$until")
    }

    /**
     * 💎 Обновляет только статус, сохраняя текущую дату
     */
    fun saveSubscriptionStatus(isPremium: Boolean) {
        // Keeps the in-memory date as it is, which may be null.
        saveSubscriptionData(isPremium, _subscriptionUntilFlow.value)
    }

    /**
     * 💎 Возвращает закэшированный флаг 'is_premium'
     */
    fun isPremiumUser(): Boolean {
        return _isPremiumFlow.value
    }

    fun isSubscriptionActive(): Boolean {
        val untilStr = getSubscriptionUntil()
        // With no date, the result falls back to the cached premium flag; the literal text "null"
        // is treated the same as a missing date.
        if (untilStr.isNullOrEmpty() || untilStr == "null") return _isPremiumFlow.value

        return try {
            // A 'T' between date and time selects the ISO-style pattern, otherwise a space
            // separator is expected; both are parsed in the device's default time zone.
            val format = if (untilStr.contains("T")) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            } else {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            }

            val expiryDate = format.parse(untilStr)

            // True only when the expiry moment is strictly later than now.
            expiryDate?.after(Date()) ?: _isPremiumFlow.value
        } catch (e: Exception) {
            Log.e("UserCacheManager", "Failed to parse expiry date: $untilStr", e)
            // Unparseable text falls back to the cached flag instead of failing.
            _isPremiumFlow.value
        }
    }

    fun getSubscriptionUntil(): String? {
        if (_subscriptionUntilFlow.value == null) {
            _subscriptionUntilFlow.value = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("subscription_until", null)
        }
        return _subscriptionUntilFlow.value
    }

    fun saveLastOrderId(orderId: String) {
        cachedOrderId = orderId
        context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .edit()
            .putString("last_order_id", orderId)
            .apply()
    }

    fun getLastOrderId(): String? {
        if (cachedOrderId == null) {
            cachedOrderId = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("last_order_id", null)
        }
        return cachedOrderId
    }

    fun getUserId(): Int {
        // Zero is treated like "not loaded", so a logged-out state reads preferences on every
        // call.
        if (cachedUserId != null && cachedUserId != 0) return cachedUserId!!

        val idStr = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .getString("userId", "0")

        // A missing or non-numeric stored value becomes 0.
        cachedUserId = idStr?.toIntOrNull() ?: 0
        return cachedUserId!!
    }

    fun getToken(): String? {
        if (cachedToken == null) {
            val rawToken = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("token", null)
            // The same cleaning as saveToken is applied, so quoted values written elsewhere come
            // back bare.
            cachedToken = rawToken?.trim()?.replace("\"", "")
        }
        return cachedToken
    }

    fun getTableSource(): String? {
        if (cachedTableSource == null) {
            cachedTableSource = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("table_source", null)
        }
        return cachedTableSource
    }

    fun getUserName(): String? {
        if (cachedUserName == null) {
            cachedUserName = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("user_name", null)
        }
        return cachedUserName
    }

    fun getUserPhoto(): String? {
        if (cachedUserPhoto == null) {
            cachedUserPhoto = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("user_photo", null)
        }
        return cachedUserPhoto
    }

    fun isLoggedIn(): Boolean {
        val userId = getUserId()
        // Both a positive ID and a non-empty token are required.
        return userId > 0 && !getToken().isNullOrEmpty()
    }
}
