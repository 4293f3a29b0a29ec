package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/** Un livreur sur la carte Flotte. */
data class FleetDriver(
    @SerializedName("driver_id") val driverId: Int,
    val name: String,
    val phone: String?,
    val showroom: String?,
    val vehicle: String?,
    val lat: Double?,
    val lng: Double?,
    @SerializedName("speed_kmh") val speedKmh: Int?,
    val battery: Int?,
    @SerializedName("updated_at") val updatedAt: String?,
    val state: String,
    val delivery: FleetDelivery?,
    /** Origine de la position. */
    val source: String?,
    @SerializedName("gps_battery") val gpsBattery: Int?
)
