/*
 * Declares the Retrofit endpoints for login and registration as suspend functions, resolved
 * against the base URL of whichever Retrofit instance creates the service. Each returns a
 * Response, so a non-2xx status arrives as a value that callers must check rather than as an
 * exception.
 */
package com.valnetix.app.ui.theme

import com.valnetix.app.model.ApiResponse
import com.valnetix.app.network.RegisterResponse
import com.valnetix.app.network.User
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * login sends the credentials map as a JSON body through Gson; register sends each field as a
 * named multipart part, while the photo part has no name in its annotation and must carry its own
 * disposition header.
 */
interface ApiService {

    // ------------------ Login ------------------
    @POST("api/login_user.php")
    suspend fun login(
        @Body credentials: Map<String, String>
    ): Response<ApiResponse<User>>

    // ------------------ Register (Multipart) ------------------
    @Multipart
    @POST("api/register_user.php")
    suspend fun register(
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("username") username: RequestBody,
        @Part("password") password: RequestBody,
        @Part("country_code") country_code: RequestBody,
        @Part("mobile") mobile: RequestBody,
        @Part("work") work: RequestBody,
        @Part("gender") gender: RequestBody,
        @Part("age") age: RequestBody,
        @Part photo: MultipartBody.Part,
        @Part("latitude") latitude: RequestBody,
        @Part("longitude") longitude: RequestBody
    ): Response<RegisterResponse>
}
