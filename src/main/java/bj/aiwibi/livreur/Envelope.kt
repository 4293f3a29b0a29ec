package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/** Enveloppe de réponse : { success, message, data, error_code }. */
data class Envelope<T>(
    val success: Boolean,
    val message: String?,
    val data: T?,
    @SerializedName("error_code") val errorCode: String? = null
)
