package bj.aiwibi.livreur

/** Motif d'un refus, d'une remise au pool ou d'un échec, avec la position du livreur. */
data class ReasonRequest(
    val reason: String?,
    val lat: Double? = null,
    val lng: Double? = null,
)
