/*
 * Declares the supervisor's Retrofit endpoints for the session, deliveries, the fleet and alerts.
 * Each one is a suspend function returning the raw Retrofit Response around an Envelope, so
 * callers check the HTTP status and unwrap the envelope themselves. Paths are relative to the
 * client's base URL.
 */
package bj.aiwibi.livreur

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

// API du superviseur.
interface SupervisorApi {
    @POST("supervisor/login")
    suspend fun login(@Body body: LoginRequest): Response<Envelope<SupervisorLoginData>>

    @POST("supervisor/logout")
    suspend fun logout(): Response<Envelope<Unit>>

    @GET("supervisor/me")
    suspend fun me(): Response<Envelope<SupervisorProfile>>

    /**
     * The scope is sent as a query parameter, so scope X requests supervisor/deliveries?scope=X.
     */
    @GET("supervisor/deliveries")
    suspend fun deliveries(@Query("scope") scope: String): Response<Envelope<List<SvDelivery>>>

    /**
     * The id is substituted into the path, e.g. id 42 requests supervisor/deliveries/42.
     */
    @GET("supervisor/deliveries/{id}")
    suspend fun delivery(@Path("id") id: Int): Response<Envelope<SvDelivery>>

    @POST("supervisor/deliveries/{id}/assign")
    suspend fun assign(@Path("id") id: Int, @Body body: AssignRequest): Response<Envelope<SvDelivery>>

    @POST("supervisor/deliveries/{id}/close-pool")
    suspend fun closePool(@Path("id") id: Int): Response<Envelope<SvDelivery>>

    @GET("supervisor/fleet")
    suspend fun fleet(): Response<Envelope<List<FleetDriver>>>

    @GET("supervisor/alerts")
    suspend fun alerts(): Response<Envelope<List<SvAlert>>>

    @POST("supervisor/alerts/{id}/acknowledge")
    suspend fun acknowledge(@Path("id") id: Int): Response<Envelope<Unit>>

    @GET("supervisor/deliveries/{id}/route")
    suspend fun route(@Path("id") id: Int): Response<Envelope<SvRoute>>

    @POST("supervisor/alerts/{id}/reply")
    suspend fun reply(@Path("id") id: Int, @Body body: MessageRequest): Response<Envelope<Unit>>

    @POST("supervisor/push-token")
    suspend fun pushToken(@Body body: PushTokenRequest): Response<Envelope<Unit>>
}
