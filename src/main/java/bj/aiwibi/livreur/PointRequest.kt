/*
 * Holds one coordinate pair whose latitude and longitude may each be null.
 */
package bj.aiwibi.livreur

data class PointRequest(
    val lat: Double?,
    val lng: Double?,
)
