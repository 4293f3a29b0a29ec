/*
 * Holds one delivery job as read from JSON, with @SerializedName mapping snake_case keys onto
 * camelCase properties. It nests a Pickup and a Destination, and carries the action names, the
 * distance and ETA figures, and timeline timestamps kept as raw strings.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/**
 * Fields without defaults must be passed when building this directly in Kotlin; the timeline
 * timestamps, canClaim and blockedReason default to null, so callers may omit them.
 */
data class Delivery(
    val id: Int,
    val reference: String,
    val status: String,
    @SerializedName("status_label") val statusLabel: String?,
    val kind: String?,
    @SerializedName("is_urgent") val isUrgent: Boolean,
    val fee: Double,
    val zone: String?,
    val pickup: Pickup,
    val destination: Destination,
    val instructions: String?,
    @SerializedName("requires_otp") val requiresOtp: Boolean,
    val actions: List<String>,
    /** Distance en km jusqu'au pickup. */
    @SerializedName("distance_to_pickup_km") val distanceToPickupKm: Double?,
    /** ETA en minutes. */
    @SerializedName("eta_minutes") val etaMinutes: Int?,
    @SerializedName("route_km") val routeKm: Double?,
    @SerializedName("failure_reason") val failureReason: String?,
    // Timeline opérationnelle.
    @SerializedName("opened_at") val openedAt: String? = null,
    @SerializedName("assigned_at") val assignedAt: String? = null,
    @SerializedName("accepted_at") val acceptedAt: String? = null,
    @SerializedName("picked_up_at") val pickedUpAt: String? = null,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("delivered_at") val deliveredAt: String? = null,
    @SerializedName("failed_at") val failedAt: String? = null,
    @SerializedName("can_claim") val canClaim: Boolean? = null,
    @SerializedName("blocked_reason") val blockedReason: String? = null,
)
