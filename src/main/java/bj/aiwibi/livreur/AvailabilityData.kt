/*
 * Gson model holding one availability flag, read from the is_available key.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

data class AvailabilityData(
    @SerializedName("is_available") val isAvailable: Boolean,
)
