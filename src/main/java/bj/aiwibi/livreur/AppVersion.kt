package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/**
 * Informations de version de l'application, désérialisées avec Gson.
 * Seul latestVersion est obligatoire ; les autres champs peuvent être absents.
 */
data class AppVersion(
    @SerializedName("latest_version") val latestVersion: String,
    /** Version minimale. */
    @SerializedName("min_version") val minVersion: String?,
    @SerializedName("download_url") val downloadUrl: String?,
    val sha256: String?,
    val size: Long?,
    val notes: String?,
    @SerializedName("update_required") val updateRequired: Boolean = false,
)
