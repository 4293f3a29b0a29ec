/*
 * Holds a route's optional arrival estimate in minutes, read from eta_minutes, and its shape as
 * coordinate lists.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

data class RouteData(
    @SerializedName("eta_minutes") val etaMinutes: Int?,
    val shape: List<List<Double>>,
)
