package bj.aiwibi.livreur

/** Réponse de driver/login. */
data class LoginData(
    val token: String,
    val driver: DriverProfile,
)
