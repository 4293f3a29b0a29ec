/*
 * Holds one vehicle record, keyed by an integer id, whose text fields may each be null.
 */
package bj.aiwibi.livreur

data class Vehicle(
    val id: Int,
    val plate: String?,
    val label: String?,
    val status: String?,
)
