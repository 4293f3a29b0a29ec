package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/** Ligne d'une livraison dans les revenus. */
data class EarningsItem(
    val reference: String,
    @SerializedName("delivered_at") val deliveredAt: String,
    val city: String?,
    val fee: Double
)
