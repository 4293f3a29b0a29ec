/*
 * Immutable country record; data-class equality compares all four fields together.
 */
package bj.aiwibi.livreur

data class Country(val code: String, val name: String, val flag: String, val baseUrl: String)
