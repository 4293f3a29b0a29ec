/*
 * Handles Firebase Cloud Messaging callbacks. After Session.init is called with the application
 * context, a refreshed registration token is forwarded with Push.send, but only when a session
 * token exists. Each incoming message that has a title is shown as a high-importance notification
 * on the "alerts" channel, and tapping it opens the app's launcher activity.
 */
package bj.aiwibi.livreur

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Réception des notifications push (canal « alerts » de l'appli). */
class AppFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Rattacher l'appareil au compte si une session est ouverte
        Session.init(applicationContext)
        CoroutineScope(Dispatchers.IO).launch {
            if (Session.token != null) Push.send(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The title comes from the notification payload, or else from the data map. Without
        // either, the message is ignored, while a missing body becomes empty text.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"] ?: ""
        val nm = getSystemService(NotificationManager::class.java)
        // Création idempotente du canal avant chaque notification
        nm.createNotificationChannel(
            NotificationChannel(
                "alerts",
                "Livraisons et alertes",
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
        // Taper la notification ouvre l'appli (lancement standard)
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val pending = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )
        val built = Notification.Builder(this, "alerts")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Using the current time, truncated to Int, as the id usually gives each message its own
        // notification instead of replacing the last one.
        nm.notify(System.currentTimeMillis().toInt(), built)
    }
}
