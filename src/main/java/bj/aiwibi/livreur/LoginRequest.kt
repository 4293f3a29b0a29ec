package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/** Identifiants de connexion et description de l'appareil. */
data class LoginRequest(
    val login: String,
    val password: String,
    val device: String,
    val os: String,
    @SerializedName("app_version") val appVersion: String,
)
