package com.valnetix.app.ui.theme

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The nearby search MapViewModel.fetchUsers calls: {"success":…, "users":[…]} within radius km. */
interface NearbyApiService {
    @GET("api/get_nearby_users.php")
    fun getNearbyUsers(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int
    ): Call<Map<String, Any?>>
}
