/*
 * Builds and keeps two Retrofit instances on demand, one for map calls and one for chat calls.
 * Each gets its own OkHttp client with the shared logging interceptor, 60-second timeouts and a
 * lenient Gson converter. When a Context is given, each client also gets a 10 MiB disk cache under
 * the app cache directory. The first call to a getter fixes that instance's setup, and later calls
 * return it unchanged until resetClients clears both.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.valnetix.app.ServerAddress
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiClient {

    private val BASE_URL_CHAT = ServerAddress.of("https://api.example/")
    private val BASE_URL_MAP  = ServerAddress.of("https://api.example/")

    /**
     * Null until the matching getter first runs, and null again after resetClients.
     */
    private var retrofitForMap: Retrofit? = null
    private var retrofitForChat: Retrofit? = null

    /**
     * Lenient parsing lets Gson accept loosely formed JSON, such as unquoted names, instead of
     * failing.
     */
    private val gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Logs before and after each call; response.request is the final request, so it can differ
     * from the sent URL after redirects.
     */
    private val simpleLogger = Interceptor { chain ->
        val request = chain.request()
        Log.d("API_CALL", "--> SENDING ${request.method} to ${request.url}")
        val response = chain.proceed(request)
        Log.d("API_CALL", "<-- RECEIVED ${response.code} from ${response.request.url}")
        response
    }

    fun getClientForMap(context: Context? = null): Retrofit {
        return retrofitForMap ?: run {
            val builder = OkHttpClient.Builder()
                .addInterceptor(simpleLogger)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)

            // Without a context no cache is attached, and a context passed after the first build
            // is ignored because the stored instance is returned.
            context?.let {
                // 10 * 1024 * 1024 = 10,485,760 bytes.
                val cacheSize = 10L * 1024 * 1024
                try {
                    val cacheDir = File(it.cacheDir, "http_cache_map")
                    builder.cache(Cache(cacheDir, cacheSize))
                } catch (e: Exception) {
                    Log.e("ApiClient", "Map cache failed: ${e.message}")
                }
            }

            retrofitForMap = Retrofit.Builder()
                .baseUrl(BASE_URL_MAP)
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            Log.d("ApiClient", "Map Retrofit ready → $BASE_URL_MAP")
            retrofitForMap!!
        }
    }

    fun getClientForChat(context: Context? = null): Retrofit {
        return retrofitForChat ?: run {
            val builder = OkHttpClient.Builder()
                .addInterceptor(simpleLogger)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)

            context?.let {
                val cacheSize = 10L * 1024 * 1024
                try {
                    // Kept in a directory apart from the map cache so the two caches never share a
                    // folder.
                    val cacheDir = File(it.cacheDir, "http_cache_chat")
                    builder.cache(Cache(cacheDir, cacheSize))
                } catch (e: Exception) {
                    Log.e("ApiClient", "Chat cache failed: ${e.message}")
                }
            }

            retrofitForChat = Retrofit.Builder()
                .baseUrl(BASE_URL_CHAT)
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            Log.d("ApiClient", "Chat Retrofit ready → $BASE_URL_CHAT")
            retrofitForChat!!
        }
    }

    /**
     * The next getter call builds fresh instances; Retrofit objects that callers already hold keep
     * working.
     */
    fun resetClients() {
        retrofitForMap = null
        retrofitForChat = null
        Log.d("ApiClient", "Both clients reset")
    }

    /**
     * Forwards to the map client, so old callers get the map base URL and cache.
     */
    @Deprecated(message = "Use getClientForMap() or getClientForChat()")
    fun getClient(context: Context? = null): Retrofit = getClientForMap(context)
}
