/*
 * Fetches deliveries from the deliveries endpoint, filtered by the literal "active" string.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchMissions(): Response<Envelope<List<Delivery>>> = Api.service.deliveries("active")
