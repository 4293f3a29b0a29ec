package bj.aiwibi.livreur

// Actions pouvant être mises en file hors-ligne.
private val QUEUEABLE = setOf("accept", "pickup", "start", "arrive", "reject", "release", "fail")

// Libellés des actions.
private val ACTION_LABELS = mapOf(
    "claim" to "Prise", "accept" to "Accepter", "pickup" to "Colis récupéré",
    "start" to "Démarrer la course", "arrive" to "Je suis arrivé",
    "reject" to "Refuser", "release" to "Remettre au pool", "fail" to "Échec"
)

// Statut local correspondant à une action.
private val LOCAL_STATUS = mapOf(
    "accept" to "acceptee", "pickup" to "retrait_effectue",
    "start" to "en_route", "arrive" to "arrive"
)

/**
 * Keys match exactly the statuses LOCAL_STATUS can produce.
 */
private val STATUS_LABELS = mapOf(
    "acceptee" to "Acceptée", "retrait_effectue" to "Colis retiré",
    "en_route" to "En route", "arrive" to "Arrivé"
)

/**
 * Unknown statuses yield no actions; complete is offered but never queued offline, being absent
 * from QUEUEABLE.
 */
fun actionsFor(status: String): List<String> = when (status) {
    "affectee" -> listOf("accept", "reject", "release")
    "acceptee" -> listOf("pickup", "release")
    "retrait_effectue" -> listOf("start", "fail")
    "en_route" -> listOf("arrive", "complete", "fail")
    "arrive" -> listOf("complete", "fail")
    else -> emptyList()
}
