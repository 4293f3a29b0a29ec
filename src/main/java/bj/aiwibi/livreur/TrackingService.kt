/*
 * Runs a foreground location service that buffers each GPS fix as a PositionPoint in
 * PositionQueue, then launches a flush on an IO coroutine. Callers choose a 10 s or 60 s interval
 * through start's fast flag and end tracking with stop. One lazily created fused client and one
 * coroutine scope are shared by onStartCommand, the location callback and onDestroy. Two top-level
 * helpers read the mock flag per API level and suspend for the last known location.
 */
package bj.aiwibi.livreur

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import android.annotation.SuppressLint
import android.location.Location
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Émet la position GPS pendant le service (foreground). Hors livraison : 1/min ; livraisons : plus dense. */
class TrackingService : Service() {
    private val client by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * SupervisorJob keeps one failed flush from cancelling the scope, so later fixes still get
     * their flush.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start call, so the channel and foreground notification are set up again each
     * time; the interval can change between calls.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Suivi de position", NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle("Vous êtes en ligne")
            .setContentText("Votre position est partagée avec Exemple Logistique pour les livraisons.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
        // From API 29 the location foreground-service type is passed explicitly; older versions
        // use the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            @Suppress("DEPRECATION") startForeground(1, notif)
        }

        // A restart after START_STICKY may deliver a null intent, which falls back to the slow
        // mode.
        val fast = intent?.getBooleanExtra(EXTRA_FAST, false) ?: false   // livraison : 1/10 s ; sinon 1/min
        val interval = if (fast) 10_000L else 60_000L
        // Example: fast gives 10000 ms with a 5000 ms minimum; otherwise 60000 ms with a 30000 ms
        // minimum.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
            .setMinUpdateIntervalMillis(interval / 2).build()
        // Because the same callback object is reused, removing it first means a repeated start
        // replaces the old request instead of adding a second one.
        client.removeLocationUpdates(callback)   // jamais de mise à jour en double
        client.requestLocationUpdates(request, callback, mainLooper)
        scope.launch { PositionQueue.flush(applicationContext) }   // vider le tampon hors-ligne
        return START_STICKY
    }

    /**
     * Updates are removed before the scope is cancelled, so no new fix can launch a flush into a
     * dead scope.
     */
    override fun onDestroy() {
        client.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the most recent fix in a batch is recorded; an empty result is ignored.
            val loc = result.lastLocation ?: return
            val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // The point is queued before any network attempt, so a failed flush leaves it in the
            // buffer for a later one.
            PositionQueue.add(applicationContext, PositionPoint(
                lat = loc.latitude, lng = loc.longitude, accuracy = loc.accuracy,
                speed = loc.speed, battery = pct,
                recordedAt = Instant.ofEpochMilli(loc.time).toString(),
                isMock = loc.isMockLocation(),
            ))
            scope.launch { PositionQueue.flush(applicationContext) }   // tampon d'abord, puis envoi
        }
    }

    companion object {
        private const val CHANNEL = "tracking"
        private const val EXTRA_FAST = "fast"

        /** @param fast true = suivi dense (toutes les 10 s, livraison en cours) ; false = veille (1/min). */
        fun start(context: Context, fast: Boolean = false) =
            context.startForegroundService(Intent(context, TrackingService::class.java).putExtra(EXTRA_FAST, fast))

        /**
         * Stopping the service triggers onDestroy, which releases the location updates.
         */
        fun stop(context: Context) = context.stopService(Intent(context, TrackingService::class.java))
    }
}

/** Best-effort detection of a GPS/location spoofing (fake-GPS) app.
 *  API 31+ flags the Location directly; below that we can only check the
 *  generic from-mock-provider flag. */
@Suppress("DEPRECATION")
internal fun Location.isMockLocation(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider

/** Last known location, or null when unavailable or not permitted. */
@SuppressLint("MissingPermission")
suspend fun currentLocation(context: Context): Location? = try {
    // Both success and failure resume the coroutine, so the caller never stays suspended; success
    // may still yield null when no fix is cached.
    suspendCancellableCoroutine { cont ->
        LocationServices.getFusedLocationProviderClient(context).lastLocation
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener { cont.resume(null) }
    }
} catch (e: SecurityException) {
    // A missing location permission throws synchronously, and that also ends as null.
    null
}
