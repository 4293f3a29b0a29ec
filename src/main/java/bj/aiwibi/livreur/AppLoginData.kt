/*
 * Login result: mode, token, and an optional driver or supervisor profile.
 */
package bj.aiwibi.livreur

data class AppLoginData(
    val mode: String,
    val token: String,
    val driver: DriverProfile? = null,
    val supervisor: SupervisorProfile? = null,
)
