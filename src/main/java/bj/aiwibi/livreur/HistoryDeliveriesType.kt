/*
 * Subclassing TypeToken keeps the List of Delivery type argument available to Gson despite
 * erasure.
 */
package bj.aiwibi.livreur

import com.google.gson.reflect.TypeToken

private class HistoryDeliveriesType : TypeToken<List<Delivery>>()
