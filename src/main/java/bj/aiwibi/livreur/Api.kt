/*
 * Builds one shared OkHttp client and a Retrofit DriverApi on top of it, both created lazily on
 * first use. Retrofit starts from a placeholder base URL. The client's interceptor then points
 * each request at the currently chosen country's server and adds JSON and app-version headers,
 * plus a bearer token when a session exists.
 */
package bj.aiwibi.livreur

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Api {

    val client: OkHttpClient by lazy {
        // With no country chosen, the call fails with an IOException before any network access.
        val attach = Interceptor { chain ->
            // Routage par pays : l'URL de base concrète est choisie par requête
            // depuis la sélection courante (Countries.serverUrl).
            val base = Countries.serverUrl()
                ?: throw IOException("Pays non choisi")
            // Only the scheme, host and port change, so the path and query built by Retrofit are
            // kept.
            val url = chain.request().url.newBuilder()
                .scheme(base.scheme)
                .host(base.host)
                .port(base.port)
                .build()
            val builder = chain.request().newBuilder()
                .url(url)
                .header("Accept", "application/json")
                // Version de l'appli transmise au serveur
                .header("X-App-Version", BuildConfig.VERSION_NAME)
            // The token is read on every request, so logging in or out takes effect without
            // rebuilding the client.
            Session.token?.let { builder.header("Authorization", "Bearer $it") }
            chain.proceed(builder.build())
        }
        OkHttpClient.Builder()
            .addInterceptor(attach)
            // Timeouts bornés : une requête ne pend pas indéfiniment.
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    val service: DriverApi by lazy {
        Retrofit.Builder()
            .baseUrl(PLACEHOLDER_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DriverApi::class.java)
    }
}
