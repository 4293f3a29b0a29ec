package bj.aiwibi.livreur

/** Point de retrait. */
data class Pickup(
    val name: String?,
    val address: String?,
    val city: String?,
    val lat: Double?,
    val lng: Double?,
)
