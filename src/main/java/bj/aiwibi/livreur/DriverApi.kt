/*
 * Retrofit interface declaring the driver app's HTTP calls; Retrofit generates the implementation
 * and resolves each relative path against its base URL. Every method is a suspend function
 * returning Response<Envelope<T>>, so callers check the HTTP status first and then read the
 * payload from the envelope. Delivery actions post to driver/deliveries/{id}/<action> and return
 * the updated Delivery. Endpoints with nothing to return use Envelope<Unit>.
 */
package bj.aiwibi.livreur

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface DriverApi {

    /**
     * Takes the same LoginRequest as login but targets app/login and answers with AppLoginData
     * rather than LoginData.
     */
    @POST("app/login")
    suspend fun appLogin(@Body body: LoginRequest): Response<Envelope<AppLoginData>>

    /** Version de l'app Livreur publiée par le serveur. */
    @GET("app/version")
    suspend fun appVersion(): Response<Envelope<AppVersion>>

    @POST("driver/login")
    suspend fun login(@Body body: LoginRequest): Response<Envelope<LoginData>>

    @POST("driver/push-token")
    suspend fun pushToken(@Body body: PushTokenRequest): Response<Envelope<Unit>>

    @POST("driver/logout")
    suspend fun logout(): Response<Envelope<Unit>>

    @GET("driver/me")
    suspend fun me(): Response<Envelope<DriverProfile>>

    @PUT("driver/availability")
    suspend fun availability(@Body body: AvailabilityRequest): Response<Envelope<AvailabilityData>>

    @POST("driver/position")
    suspend fun position(@Body body: PointsRequest): Response<Envelope<Unit>>

    @GET("driver/deliveries/available")
    suspend fun available(): Response<Envelope<List<Delivery>>>

    /**
     * scope is sent as a query parameter, so scope "x" requests driver/deliveries?scope=x; nothing
     * here restricts which values are accepted.
     */
    @GET("driver/deliveries")
    suspend fun deliveries(@Query("scope") scope: String): Response<Envelope<List<Delivery>>>

    /**
     * Retrofit substitutes id into the path, so delivery(42) requests driver/deliveries/42.
     */
    @GET("driver/deliveries/{id}")
    suspend fun delivery(@Path("id") id: Int): Response<Envelope<Delivery>>

    @GET("driver/deliveries/{id}/route")
    suspend fun route(@Path("id") id: Int): Response<Envelope<RouteData>>

    @POST("driver/deliveries/{id}/accept")
    suspend fun accept(@Path("id") id: Int): Response<Envelope<Delivery>>

    @POST("driver/deliveries/{id}/claim")
    suspend fun claim(@Path("id") id: Int): Response<Envelope<Delivery>>

    /**
     * reject, fail and release carry a ReasonRequest body, while pickup, start and arrive send a
     * PointRequest instead.
     */
    @POST("driver/deliveries/{id}/reject")
    suspend fun reject(@Path("id") id: Int, @Body body: ReasonRequest): Response<Envelope<Delivery>>

    @POST("driver/deliveries/{id}/pickup")
    suspend fun pickup(@Path("id") id: Int, @Body body: PointRequest): Response<Envelope<Delivery>>

    @POST("driver/deliveries/{id}/start")
    suspend fun start(@Path("id") id: Int, @Body body: PointRequest): Response<Envelope<Delivery>>

    @POST("driver/deliveries/{id}/arrive")
    suspend fun arrive(@Path("id") id: Int, @Body body: PointRequest): Response<Envelope<Delivery>>

    @POST("driver/deliveries/{id}/fail")
    suspend fun fail(@Path("id") id: Int, @Body body: ReasonRequest): Response<Envelope<Delivery>>

    @POST("driver/deliveries/{id}/release")
    suspend fun release(@Path("id") id: Int, @Body body: ReasonRequest): Response<Envelope<Delivery>>

    @Multipart
    @POST("driver/deliveries/{id}/complete")
    suspend fun complete(
        @Path("id") id: Int,
        @Part parts: List<MultipartBody.Part>,
    ): Response<Envelope<Delivery>>

    /**
     * period is appended as a query parameter, and the totals come back as Earnings.
     */
    @GET("driver/earnings")
    suspend fun earnings(@Query("period") period: String): Response<Envelope<Earnings>>

    @GET("driver/messages")
    suspend fun messages(): Response<Envelope<List<ChatMessage>>>

    @POST("driver/messages")
    suspend fun sendMessage(@Body body: MessageRequest): Response<Envelope<ChatMessage>>

    @POST("driver/sos")
    suspend fun sos(@Body body: SosRequest): Response<Envelope<Unit>>

    /** Showrooms à afficher sur la carte. */
    @GET("driver/map")
    suspend fun mapData(): Response<Envelope<DriverMapData>>
}
