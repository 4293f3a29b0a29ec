/*
 * Runs a Retrofit call that returns an Envelope and turns its outcome into a Result. A success
 * unwraps the data. HTTP errors parse the error body, record update information on 426 and map 401
 * to a session message. Connection failures become a NETWORK error.
 */
package bj.aiwibi.livreur

import com.google.gson.Gson
import java.io.IOException
import retrofit2.Response

/** Convertisseur d'appel : nettoie l'enveloppe, classe les erreurs par code. */
suspend fun <T> call(block: suspend () -> Response<Envelope<T>>): Result<T> = try {
    val response = block()
    if (response.isSuccessful) {
        val body = response.body()
        // A missing body gives null data. The generic success message is dropped, so callers only
        // receive a non-default message.
        @Suppress("UNCHECKED_CAST")
        Result.Ok(body?.data as T, body?.message?.takeIf { it != "Opération réussie." })
    } else {
        // An absent or unparseable error body becomes null, and the generic messages below are
        // used instead.
        val errorBody = runCatching {
            Gson().fromJson(response.errorBody()?.string(), Envelope::class.java)
        }.getOrNull()
        if (response.code() == 426) {
            @Suppress("UNCHECKED_CAST")
            val data = errorBody?.data as? Map<String, Any?>
            // A 426 stores the download link and message in UpdateGate before the error is
            // returned.
            UpdateGate.url = data?.get("download_url") as? String
            UpdateGate.message = errorBody?.message ?: "Mise à jour obligatoire."
        }
        val message = errorBody?.message
        Result.Err(
            message = if (response.code() == 401 && (message == null || message == "Unauthenticated.")) {
                "Session expirée, reconnectez-vous."
            } else {
                // For example, a 500 whose body has no message yields "Erreur 500".
                message ?: "Erreur ${response.code()}"
            },
            code = errorBody?.errorCode,
            unauthorized = response.code() == 401,
        )
    }
} catch (e: IOException) {
    // Only IOException is caught here; any other exception propagates to the caller.
    Result.Err("Pas de connexion au serveur. Vérifiez votre réseau.", code = "NETWORK")
}
