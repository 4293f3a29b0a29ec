package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/** Envoi d'un message : [body], et [deliveryId] facultatif (livraison concernée). */
data class MessageRequest(
    val body: String,
    @SerializedName("delivery_id") val deliveryId: Int? = null,
)
