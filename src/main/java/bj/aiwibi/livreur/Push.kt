/*
 * Sets up Firebase Cloud Messaging from build-time constants, but only when an app id is
 * configured, then sends the device's FCM token to the server. register checks that push is
 * configured and a session exists, initializes Firebase at most once per process, waits for the
 * token, and hands it to send. send chooses the supervisor service or Api.service based on
 * Session.mode.
 */
package bj.aiwibi.livreur

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Push FCM. Inerte tant que [enabled] est faux :
 * aucun Firebase initialisé. google-services.json
 * n'est pas requis (init programmatique ci-dessous).
 */
object Push {
    private const val APP_ID = BuildConfig.FCM_APP_ID
    private const val API_KEY = BuildConfig.FCM_API_KEY
    private const val PROJECT_ID = BuildConfig.FCM_PROJECT_ID
    private const val GCM_SENDER_ID = BuildConfig.FCM_SENDER_ID

    /**
     * A blank APP_ID turns every push path into a no-op, and Firebase is never initialized.
     */
    fun enabled() = APP_ID.isNotBlank()

    private fun init(context: Context): Boolean {
        if (!enabled()) return false
        // Repeated register calls skip initialization, because Firebase refuses to create the
        // default app twice.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApplicationId(APP_ID)
                    .setApiKey(API_KEY)
                    .setProjectId(PROJECT_ID)
                    .setGcmSenderId(GCM_SENDER_ID)
                    .build(),
            )
        }
        return true
    }

    /** Enregistre le jeton FCM sur le serveur si une session existe déjà. */
    suspend fun register(context: Context) {
        if (!init(context) || Session.token == null) return
        // Turns the Firebase token task into a suspend call. A failure resumes with null, so
        // register returns without sending anything.
        val fcmToken = suspendCancellableCoroutine<String?> { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resume(null) }
        } ?: return
        send(fcmToken)
    }

    suspend fun send(token: String) {
        val body = PushTokenRequest(token, BuildConfig.VERSION_NAME)
        // Any mode other than "supervisor", including null, goes through Api.service.
        if (Session.mode == "supervisor") {
            call { supervisorService.pushToken(body) }
        } else {
            call { Api.service.pushToken(body) }
        }
    }
}
