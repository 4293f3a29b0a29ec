/*
 * Reports driver availability with the current position; coordinates stay null when no location is
 * known.
 */
package bj.aiwibi.livreur

import android.location.Location

internal suspend fun postAvailability(online: Boolean, loc: Location?) =
    Api.service.availability(AvailabilityRequest(online, loc?.latitude, loc?.longitude))
