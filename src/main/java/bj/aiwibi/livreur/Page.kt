/*
 * Enumerates the app's pages, each paired with its French label string.
 */
package bj.aiwibi.livreur

enum class Page(val label: String) {
    DASHBOARD("Tableau de bord"),
    EARNINGS("Mes gains"),
    MESSAGES("Messages"),
    PROFILE("Mon profil"),
    SETTINGS("Paramètres"),
}
