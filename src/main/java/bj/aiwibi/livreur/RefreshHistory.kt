/*
 * Fetches deliveries through the same deliveries endpoint, filtered by the literal "history"
 * string.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchHistory(): Response<Envelope<List<Delivery>>> = Api.service.deliveries("history")
