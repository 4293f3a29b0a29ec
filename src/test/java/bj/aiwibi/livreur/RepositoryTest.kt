/*
 * Checks how call turns Retrofit responses and thrown exceptions into Result values. It covers
 * HTTP errors mapped by status code, the 426 case that fills UpdateGate, and a success whose stock
 * message is dropped. Each case hands call a canned response, built by error() or
 * Response.success, or a lambda that throws, so no server is reached.
 */
package bj.aiwibi.livreur

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

class RepositoryTest {
    /**
     * Builds an error Response whose body is the given text, which need not be JSON, as the 500
     * case shows; the Envelope<String> type lets the lambdas passed to call infer String.
     */
    private fun error(code: Int, json: String) = Response.error<Envelope<String>>(code, json.toResponseBody("application/json".toMediaType()))

    @Test
    fun errorsAreMappedByStatus() = runBlocking {
        val expired = call { error(401, """{"success":false,"message":"Unauthenticated."}""") } as Result.Err
        assertEquals("Session expirée, reconnectez-vous.", expired.message)
        assertTrue(expired.unauthorized)

        val refused = call { error(422, """{"success":false,"message":"Code OTP incorrect.","error_code":"OTP"}""") } as Result.Err
        assertEquals("Code OTP incorrect.", refused.message)
        assertEquals("OTP", refused.code)

        assertEquals("Erreur 500", (call { error(500, "oops") } as Result.Err).message)

        val network = call<String> { throw IOException("down") } as Result.Err
        assertEquals("NETWORK", network.code)
    }

    @Test
    fun upgradeRequiredFillsTheUpdateGate() = runBlocking {
        // UpdateGate is global state, so it is cleared both before and after the check to keep
        // other tests from seeing this message.
        UpdateGate.message = null
        call { error(426, """{"success":false,"message":"Installez la 2.0.","data":{"download_url":"http://x/a.apk"}}""") }
        assertEquals("Installez la 2.0.", UpdateGate.message)
        assertEquals("http://x/a.apk", UpdateGate.url)
        UpdateGate.message = null
    }

    @Test
    fun successDropsTheGenericMessage() = runBlocking {
        val ok = call { Response.success(Envelope(true, "Opération réussie.", "x")) } as Result.Ok
        assertEquals("x", ok.value)
        // The expected null shows that the stock success text is not passed on as a message.
        assertEquals(null, ok.message)
    }
}
