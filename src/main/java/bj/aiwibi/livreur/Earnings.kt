package bj.aiwibi.livreur

/** Revenus d'un livreur sur une période, avec le détail par jour et par livraison. */
data class Earnings(
    val period: String,
    val from: String,
    val to: String,
    val driver: String,
    val total: Double,
    val count: Int,
    val failed: Int,
    val days: List<EarningsDay>,
    val deliveries: List<EarningsItem>
)
