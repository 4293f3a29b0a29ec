/*
 * Five tabs, each with the French label displayed for it.
 */
package bj.aiwibi.livreur

enum class SvTab(val label: String) { MAP("Carte"), TODAY("Jour"), FLEET("Flotte"), POOL("Pool"), ALERTS("Alertes") }
