/*
 * Holds a driver's numeric id, name and optional phone number.
 */
package bj.aiwibi.livreur

data class SvDriver(val id: Int, val name: String, val phone: String?)
