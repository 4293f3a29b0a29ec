package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/** Livraison en cours d'un livreur (objet allégé côté flotte). */
data class FleetDelivery(
    val id: Int,
    val reference: String,
    val status: String,
    @SerializedName("status_label") val statusLabel: String?
)
