/*
 * Maps a queued delivery action to its API endpoint, so live sends and offline replays share one
 * path.
 */
package bj.aiwibi.livreur

import retrofit2.Response

// Toute action non reconnue est envoyée comme un échec.
internal suspend fun sendAction(q: QueuedAction, point: PointRequest): Response<Envelope<Delivery>> {
    val s = Api.service
    val id = q.deliveryId
    // Only pickup, start and arrive send the point; claim and accept send just the id; reject,
    // release and fail combine the reason with the coordinates.
    return when (q.action) {
        "claim" -> s.claim(id)
        "accept" -> s.accept(id)
        "pickup" -> s.pickup(id, point)
        "start" -> s.start(id, point)
        "arrive" -> s.arrive(id, point)
        "reject" -> s.reject(id, ReasonRequest(q.reason ?: "", point.lat, point.lng))
        "release" -> s.release(id, ReasonRequest(q.reason ?: "", point.lat, point.lng))
        else -> s.fail(id, ReasonRequest(q.reason ?: "", point.lat, point.lng))
    }
}
