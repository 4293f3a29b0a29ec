/*
 * Holds one delivery with its status, urgency, optional driver, destination, route figures and
 * timeline, mapped from snake_case JSON keys through Gson.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/**
 * Only id, reference, status, isUrgent and destination are declared non-null; every other property
 * may be null.
 */
data class SvDelivery(
    val id: Int,
    val reference: String,
    val status: String,
    @SerializedName("status_label") val statusLabel: String?,
    @SerializedName("is_urgent") val isUrgent: Boolean,
    val showroom: String?,
    val driver: SvDriver?,
    val destination: SvDestination,
    @SerializedName("eta_minutes") val etaMinutes: Int?,
    @SerializedName("route_km") val routeKm: Double?,
    @SerializedName("destination_lat") val destinationLat: Double?,
    @SerializedName("destination_lng") val destinationLng: Double?,
    val timeline: List<TimelineEntry>?
)
