/*
 * TypeToken subclass that keeps the List of Delivery type argument for Gson.
 */
package bj.aiwibi.livreur

import com.google.gson.reflect.TypeToken

private class RefreshDeliveriesType : TypeToken<List<Delivery>>()
