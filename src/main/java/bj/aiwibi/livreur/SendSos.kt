/*
 * Sends an SOS, turning a blank note into null and attaching any known position.
 */
package bj.aiwibi.livreur

import android.location.Location

internal suspend fun sendSos(kind: String, note: String, loc: Location?) =
    Api.service.sos(SosRequest(kind, note.ifBlank { null }, loc?.latitude, loc?.longitude))
