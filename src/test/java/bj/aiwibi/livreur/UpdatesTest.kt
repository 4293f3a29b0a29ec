/*
 * Checks the update flow, the background upload of positions and push handling against the stub
 * server. The update tests raise the stub's version fields; the stub then serves a download whose
 * body is a repeated text line naming the version. The position and push tests build the services
 * with Robolectric and call their callbacks directly instead of waiting for the system.
 */
package bj.aiwibi.livreur

import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UpdatesTest : AppTest() {
    @Test
    fun newerVersionIsFoundDownloadedAndOffered() {
        // The stub names the download after latest_version and fills it with lines starting
        // "LIVREUR <version>", which the file checks below rely on.
        synchronized(stub) { stub.db.getAsJsonObject("version").addProperty("latest_version", "1.4.0") }
        loginDriver()
        driverVm().openPage(Page.SETTINGS)
        click("Vérifier maintenant")
        waitText("Version 1.4.0 disponible.")
        click("Télécharger et installer")
        waitText("Installer la version 1.4.0")
        val file = Updater.ready!!
        assertEquals("livreur-1.4.0.apk", file.name)
        assertTrue(file.readText().startsWith("LIVREUR 1.4.0"))
        click("Installer la version 1.4.0")
        waitText("Autorisez l'installation")
    }

    @Test
    fun versionBelowTheMinimumGetsTheUpdateGate() {
        synchronized(stub) {
            // The stub answers 426 to any request other than app/version whose X-App-Version is
            // older than min_version; here the login is expected to open the forced-update screen.
            stub.db.getAsJsonObject("version").addProperty("min_version", "2.0.0")
            stub.db.getAsJsonObject("version").addProperty("latest_version", "2.0.0")
        }
        login("koffi", "livreur123")
        waitText("Mise à jour obligatoire")
        waitText("n'est plus acceptée")
        waitText("Télécharger et installer")
    }

    /**
     * Builds a location result holding one fresh GPS fix at the given point, with an accuracy of 5
     * m.
     */
    private fun fix(lat: Double, lng: Double) = LocationResult.create(listOf(Location("gps").apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    }))

    @Test
    fun positionsAreFlushedAndKeptWhileOffline() {
        loginDriver()
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        // The location callback is read by reflection, so fixes can be fed in without a location
        // provider.
        val callback = TrackingService::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(service) as LocationCallback
        callback.onLocationResult(fix(6.40, 2.35))
        until { stub.db.getAsJsonArray("drivers")[0].asJsonObject["lat"].asDouble == 6.40 }
        until { PositionQueue.size(app) == 0 }
        // Points the app at a local port where nothing answers, so the next upload fails and the
        // fix is expected to stay queued.
        System.setProperty("livreur.server", "http://127.0.0.1:9/api/v1/")
        callback.onLocationResult(fix(6.41, 2.36))
        // Gives the failed upload time to finish before the queue is counted.
        Thread.sleep(500)
        assertEquals(1, PositionQueue.size(app))
        service.onDestroy()
    }

    @Test
    fun pushShowsANotificationAndSendsTheToken() {
        loginDriver()
        val service = Robolectric.buildService(AppFirebaseService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("livreur").addData("title", "Nouvelle mission").addData("body", "LIV-120").build())
        val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        // A notification keeps its title in its extras under android.title.
        assertEquals("Nouvelle mission", shown.single().extras.getString("android.title"))
        service.onNewToken("jeton-fcm")
        // The stub's push-token route stores the token on the calling driver, which is read here
        // as the first driver.
        until { stub.db.getAsJsonArray("drivers")[0].asJsonObject["push_token"]?.asString == "jeton-fcm" }
    }
}
