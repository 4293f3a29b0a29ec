package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/** Enregistrement du jeton FCM. */
data class PushTokenRequest(
    val token: String,
    @SerializedName("app_version") val appVersion: String,
)
