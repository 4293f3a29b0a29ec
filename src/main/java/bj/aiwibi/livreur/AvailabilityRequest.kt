/*
 * Availability flag with optional coordinates; lat and lng may be null.
 */
package bj.aiwibi.livreur

data class AvailabilityRequest(
    val available: Boolean,
    val lat: Double?,
    val lng: Double?,
)
