package bj.aiwibi.livreur

/**
 * Showroom à afficher sur la carte.
 */
data class MapShowroom(
  val id: Int,
  val name: String,
  val city: String?,
  val address: String?,
  val phone: String?,
  val lat: Double,
  val lng: Double,
)
