/*
 * Five navigation tabs, each paired with its French display label.
 */
package bj.aiwibi.livreur

enum class Tab(val label: String) {
    MISSIONS("Missions"),
    POOL("Disponibles"),
    HOME("Accueil"),
    HISTORY("Historique"),
    MAP("Carte"),
}
