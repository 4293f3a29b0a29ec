/*
 * Request body carrying a driver id, serialized by Gson as driver_id.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

data class AssignRequest(
    @SerializedName("driver_id") val driverId: Int,
)
