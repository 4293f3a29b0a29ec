/*
 * Driver profile returned by driver/me and deserialized from JSON. @SerializedName maps the
 * snake_case keys to camelCase properties. Nullable fields tolerate missing or null values, while
 * counters and earnings are plain numbers.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

data class DriverProfile(
    val id: Int,
    val name: String,
    val email: String?,
    val phone: String?,
    @SerializedName("photo_url") val photoUrl: String? = null,
    @SerializedName("is_available") val isAvailable: Boolean,
    val showroom: String?,
    val zone: String?,
    @SerializedName("tracking_consent") val trackingConsent: Boolean,
    @SerializedName("pool_suspended_until") val poolSuspendedUntil: String?,
    val vehicle: Vehicle?,
    @SerializedName("active_deliveries") val activeDeliveries: Int,
    @SerializedName("delivered_today") val deliveredToday: Int,
    @SerializedName("earnings_today") val earningsToday: Double = 0.0,
    @SerializedName("earnings_week") val earningsWeek: Double = 0.0,
    @SerializedName("delivered_week") val deliveredWeek: Int = 0,
    @SerializedName("delivered_total") val deliveredTotal: Int = 0,
    @SerializedName("failed_total") val failedTotal: Int = 0,
    val pool: PoolStatus? = null,
    @SerializedName("unread_messages") val unreadMessages: Int = 0,
)
