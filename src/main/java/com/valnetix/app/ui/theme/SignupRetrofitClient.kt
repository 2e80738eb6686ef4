package com.valnetix.app.ui.theme

import com.valnetix.app.ServerAddress
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The sign-up form's Retrofit: the account service and, through createService, the work search. */
object SignupRetrofitClient {
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ServerAddress.of("https://api.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T> createService(service: Class<T>): T = retrofit.create(service)

    val signupApiService: ApiService by lazy { createService(ApiService::class.java) }
}
