@file:JvmName("ApiKt")

package bj.aiwibi.livreur

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** URL de base placeholder (réécrite par l'intercepteur selon le pays). */
const val PLACEHOLDER_BASE_URL = "https://pays.placeholder.example/api/v1/"

/** Même transport authentifié que la flotte, pour l'espace superviseur. */
val supervisorService: SupervisorApi by lazy {
    // Uses Api.client, so the interceptor sets this service's country host and Authorization
    // header too.
    Retrofit.Builder()
        .baseUrl(PLACEHOLDER_BASE_URL)
        .client(Api.client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(SupervisorApi::class.java)
}
