/*
 * Declares the Retrofit endpoints the app calls on its PHP backend, each a suspend POST returning
 * a Response wrapper so callers such as safeApiCall can check the status before reading the body.
 * Most calls send form fields with the caller's id, type and a token string; the rest post
 * multipart parts or a RequestBody the caller builds. Several paths are shared by a form method
 * and a multipart or raw-body method, so the server receives the same URL in different encodings.
 */
package com.valnetix.app.ui.theme

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

interface ChatApiService {

    /**
     * Unlike the form calls, the LoginRequest object is the whole body, so its wire format comes
     * from the converter attached to the Retrofit instance.
     */
    @POST("api/loginandriod.php")
    suspend fun loginUser(@Body body: LoginRequest): Response<LoginResponse>

    @FormUrlEncoded
    @POST("api/update_fcm_token.php")
    suspend fun updateFcmToken(
        @Field("user_id") user_id: Int,
        @Field("user_type") user_type: String,
        @Field("fcm_token") fcm_token: String,
        @Field("token") token: String
    ): Response<CommonResponse>

    /**
     * Callers that leave out my_type send "user".
     */
    @FormUrlEncoded
    @POST("api/get_my_profile.php")
    suspend fun getMyProfile(
        @Field("my_id") my_id: Int,
        @Field("my_type") my_type: String = "user",
        @Field("token") token: String
    ): Response<MyProfileResponse>

    @FormUrlEncoded
    @POST("api/get_conversations.php")
    suspend fun getConversations(
        @Field("my_id") my_id: Int,
        @Field("my_type") my_type: String,
        @Field("token") token: String? = null,
        @Field("since_id") since_id: Int? = null
    ): Response<ConversationsResponse>

    /**
     * The reply is decoded as a ChatResponse, so call signals arrive as ChatMessage entries in its
     * messages list.
     */
    @FormUrlEncoded
    @POST("api/get_call_signals.php")
    suspend fun getCallSignals(
        @Field("my_id") myId: Int,
        @Field("my_type") myType: String,
        @Field("token") token: String
    ): Response<ChatResponse>

    /**
     * is_video is sent as a string, so the caller decides its textual form; every field here is
     * required.
     */
    @FormUrlEncoded
    @POST("api/call_signal.php")
    suspend fun sendCallSignal(
        @Field("token") token: String,
        @Field("receiver_id") receiverId: Int,
        @Field("receiver_type") receiverType: String,
        @Field("action") action: String,
        @Field("is_video") isVideo: String,
        @Field("my_name") myName: String,
        @Field("my_photo") myPhoto: String,
        @Field("payload") payload: String
    ): Response<CommonResponse>

    /**
     * The optional key is orderId in camelCase, unlike the snake_case keys around it, and is
     * omitted when null.
     */
    @FormUrlEncoded
    @POST("api/get_messages.php")
    suspend fun getMessages(
        @Field("my_id") my_id: Int,
        @Field("my_type") my_type: String,
        @Field("other_id") other_id: Int,
        @Field("other_type") other_type: String,
        @Field("token") token: String,
        @Field("since_id") since_id: Int? = null,
        @Field("orderId") orderId: String? = null
    ): Response<ChatResponse>

    /**
     * Text-only form variant; sendMessageMultipart posts to the same path when a file is attached.
     */
    @FormUrlEncoded
    @POST("api/send_message.php")
    suspend fun sendMessage(
        @Field("sender_id") sender_id: Int,
        @Field("sender_type") sender_type: String,
        @Field("receiver_id") receiver_id: Int,
        @Field("receiver_type") receiver_type: String,
        @Field("message") message: String,
        @Field("token") token: String,
        @Field("orderId") orderId: String? = null
    ): Response<SendResponse>

    /**
     * media_file has no name in its annotation, so the MultipartBody.Part must carry its own
     * form-data name; a null orderId part is skipped.
     */
    @Multipart
    @POST("api/send_message.php")
    suspend fun sendMessageMultipart(
        @Part("sender_id") sender_id: RequestBody,
        @Part("sender_type") sender_type: RequestBody,
        @Part("receiver_id") receiver_id: RequestBody,
        @Part("receiver_type") receiver_type: RequestBody,
        @Part("message") message: RequestBody,
        @Part("file_type") file_type: RequestBody,
        @Part("token") token: RequestBody,
        @Part media_file: MultipartBody.Part,
        @Part("orderId") orderId: RequestBody? = null
    ): Response<SendResponse>

    @FormUrlEncoded
    @POST("api/verify_payment.php")
    suspend fun verifyPayment(
        @Field("my_id") my_id: Int,
        @Field("user_type") user_type: String,
        @Field("order_id") order_id: String,
        @Field("token") token: String
    ): Response<CommonResponse>

    @Multipart
    @POST("api/update_location.php")
    suspend fun updateLocation(
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>
    ): Response<CommonResponse>

    @FormUrlEncoded
    @POST("api/get_my_bills.php")
    suspend fun getMyBills(
        @Field("user_id") userId: Int,
        @Field("user_type") userType: String,
        @Field("token") token: String
    ): Response<BillingResponse>

    @FormUrlEncoded
    @POST("api/get_phonepe_token.php")
    suspend fun getPhonePeToken(
        @Field("user_id") userId: Int,
        @Field("user_type") userType: String,
        @Field("token") token: String
    ): Response<PhonePeTokenResponse>

    @FormUrlEncoded
    @POST("api/toggle_block.php")
    suspend fun toggleBlock(
        @Field("my_id") myId: Int,
        @Field("my_type") myType: String,
        @Field("target_id") targetId: Int,
        @Field("target_type") targetType: String,
        @Field("token") token: String
    ): Response<ToggleBlockResponse>

    /**
     * The Kotlin names differ from the keys sent: myId goes as my_id, myType as reporter_type and
     * targetId as reported_id.
     */
    @FormUrlEncoded
    @POST("api/report_user.php")
    suspend fun reportUser(
        @Field("my_id") myId: Int,
        @Field("reporter_type") myType: String,
        @Field("reported_id") targetId: Int,
        @Field("reported_type") targetType: String,
        @Field("conversation_id") convId: Int,
        @Field("reason") reason: String,
        @Field("token") token: String
    ): Response<CommonResponse>

    @JvmSuppressWildcards
    @POST("api/update_profile.php")
    suspend fun updateProfileMedia(
        @Body body: RequestBody
    ): Response<CommonResponse>

    /**
     * Takes no token; the account is identified only by username and mobile.
     */
    @FormUrlEncoded
    @POST("api/forgot_password.php")
    suspend fun forgotPassword(
        @Field("username") username: String,
        @Field("mobile") mobile: String,
        @Field("new_password") newPassword: String
    ): Response<CommonResponse>

    @FormUrlEncoded
    @POST("api/update_password.php")
    suspend fun updatePassword(
        @Field("my_id") myId: Int,
        @Field("my_type") myType: String,
        @Field("token") token: String,
        @Field("new_password") newPass: String
    ): Response<CommonResponse>

    /**
     * photo and video are both non-null parts, and each must carry its own form-data name.
     */
    @Multipart
    @POST("api/update_profile.php")
    suspend fun updateProfile(
        @Part("my_id") myId: RequestBody,
        @Part("my_type") myType: RequestBody,
        @Part("token") token: RequestBody,
        @Part("name") name: RequestBody,
        @Part("work") work: RequestBody,
        @Part("age") age: RequestBody,
        @Part photo: MultipartBody.Part,
        @Part video: MultipartBody.Part
    ): Response<CommonResponse>
    /**
     * Raw-body counterpart of updatePassword, posting a caller-built RequestBody to the same path.
     */
    @JvmSuppressWildcards
    @POST("api/update_password.php")
    suspend fun updatePasswordMultipart(
        @Body body: RequestBody
    ): Response<CommonResponse>
}
