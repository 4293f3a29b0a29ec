/*
 * Pairs a token string with the supervisor profile it belongs to.
 */
package bj.aiwibi.livreur

data class SupervisorLoginData(
    val token: String,
    val supervisor: SupervisorProfile
)
