/*
 * Fetches the driver profile from the service's me endpoint, wrapped in an envelope.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchProfile(): Response<Envelope<DriverProfile>> = Api.service.me()
