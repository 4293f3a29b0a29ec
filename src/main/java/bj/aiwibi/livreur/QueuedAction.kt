package bj.aiwibi.livreur

/** Action de livraison mise en file d'attente. */
data class QueuedAction(
    val deliveryId: Int,
    val reference: String,
    val action: String,
    val reason: String?,
    val lat: Double?,
    val lng: Double?,
    val at: Long,
)
