package bj.aiwibi.livreur

import retrofit2.Response

/**
 * Fetches the profile via me(); read the body only after isSuccessful.
 */
suspend fun refresh(): Response<Envelope<DriverProfile>> = Api.service.me()
