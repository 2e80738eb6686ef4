/*
 * Retrofit endpoint that sends a search query and returns matching strings.
 */
package com.valnetix.app

import retrofit2.http.GET
import retrofit2.http.Query

interface SearchWorkApiService {
    @GET("api/search_work_api.php")
    suspend fun searchWork(@Query("query") query: String): List<String>
}
