/*
 * Requests route data for a delivery, which is identified to the service only by its id.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchRoute(delivery: Delivery): Response<Envelope<RouteData>> = Api.service.route(delivery.id)
