package bj.aiwibi.livreur

/** Total livré ce jour-là. */
data class EarningsDay(val date: String, val count: Int, val total: Double)
