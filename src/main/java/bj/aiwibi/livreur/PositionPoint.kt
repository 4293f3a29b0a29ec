/*
 * A location sample with optional accuracy, speed and battery; Gson maps recordedAt and isMock to
 * snake_case keys.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

data class PositionPoint(
    val lat: Double,
    val lng: Double,
    val accuracy: Float?,
    val speed: Float?,
    val battery: Int?,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("is_mock") val isMock: Boolean,
)
