/*
 * Describes a delivery drop-off point; every field is nullable, including its coordinates.
 */
package bj.aiwibi.livreur

data class Destination(
    val name: String?,
    val address: String?,
    val city: String?,
    val phone: String?,
    val lat: Double?,
    val lng: Double?,
)
