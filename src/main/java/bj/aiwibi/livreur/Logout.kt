/*
 * Calls the logout endpoint, whose envelope carries no payload, only Unit.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchLogout(): Response<Envelope<Unit>> = Api.service.logout()
