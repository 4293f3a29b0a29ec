package bj.aiwibi.livreur

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Build
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Best-effort detection of a GPS/location spoofing (fake-GPS) app.
 *  API 31+ flags the Location directly; below that we can only check the
 *  generic from-mock-provider flag. */
@Suppress("DEPRECATION")
internal fun Location.isMockLocation(): Boolean =
    if (Build.VERSION.SDK_INT >= 31) isMock else isFromMockProvider

/** Last known location, or null when unavailable or not permitted. */
@SuppressLint("MissingPermission")
suspend fun currentLocation(context: Context): Location? = try {
    // Resumes once: with the cached fix, which can itself be null, or with null when the task
    // fails. No fresh fix is requested.
    suspendCancellableCoroutine { cont ->
        LocationServices.getFusedLocationProviderClient(context).lastLocation
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener { cont.resume(null) }
    }
} catch (e: SecurityException) {
    // Thrown when location permission is missing; treated like any other unavailability.
    null
}
