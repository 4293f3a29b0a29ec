/*
 * Sends the multipart parts to the complete endpoint for the delivery's id and returns the raw
 * response.
 */
package bj.aiwibi.livreur

import okhttp3.MultipartBody
import retrofit2.Response

suspend fun completeDelivery(delivery: Delivery, parts: List<MultipartBody.Part>): Response<Envelope<Delivery>> = Api.service.complete(delivery.id, parts)
