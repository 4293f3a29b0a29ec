/*
 * Holds a destination's name, city and address, any of which may be null.
 */
package bj.aiwibi.livreur

data class SvDestination(val name: String?, val city: String?, val address: String?)
