/*
 * Requests earnings for the given period string and returns the unparsed Retrofit response.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchEarnings(period: String): Response<Envelope<Earnings>> = Api.service.earnings(period)
