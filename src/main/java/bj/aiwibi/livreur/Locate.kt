/*
 * Loads the driver map data from the mapData endpoint of the shared service.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun fetchShowrooms(): Response<Envelope<DriverMapData>> = Api.service.mapData()
