/*
 * Open and available counts with an optional blocked reason, read from snake_case JSON keys
 * through Gson.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

data class PoolStatus(
    @SerializedName("open_count") val openCount: Int,
    @SerializedName("available_count") val availableCount: Int,
    @SerializedName("blocked_reason") val blockedReason: String?,
)
