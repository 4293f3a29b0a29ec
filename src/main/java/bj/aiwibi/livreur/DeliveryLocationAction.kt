/*
 * Captures a context, optional coordinates, a pickup flag and a delivery, so calling it runs
 * deliveryLocationAction with them.
 */
package bj.aiwibi.livreur

import android.content.Context

class DeliveryLocationAction(
    val context: Context,
    val lat: Double?,
    val lng: Double?,
    val toPickup: Boolean,
    val delivery: Delivery
) : Function0<Any?> {

    override fun invoke(): Any? {
        return deliveryLocationAction(context, lat, lng, toPickup, delivery)
    }
}
