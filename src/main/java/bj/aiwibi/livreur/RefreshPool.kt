/*
 * Fetches available deliveries from their own endpoint rather than the filtered deliveries call.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchPool(): Response<Envelope<List<Delivery>>> = Api.service.available()
