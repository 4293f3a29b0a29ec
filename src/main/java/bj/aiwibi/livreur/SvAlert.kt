/*
 * Holds one alert decoded with Gson, where the snake_case JSON keys map to camelCase properties.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/**
 * driver and delivery are nullable plain strings, not nested objects.
 */
data class SvAlert(
    val id: Int,
    val type: String,
    @SerializedName("type_label") val typeLabel: String,
    val severity: String,
    val message: String,
    val status: String,
    val driver: String?,
    val delivery: String?,
    @SerializedName("created_at") val createdAt: String
)
