/*
 * Fetches chat messages; callers must check the response for success before reading its envelope.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchMessages(): Response<Envelope<List<ChatMessage>>> = Api.service.messages()
