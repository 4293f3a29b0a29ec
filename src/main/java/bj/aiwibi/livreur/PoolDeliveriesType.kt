/*
 * TypeToken subclass so Gson sees List of Delivery rather than an erased raw List.
 */
package bj.aiwibi.livreur

import com.google.gson.reflect.TypeToken

private class PoolDeliveriesType : TypeToken<List<Delivery>>()
