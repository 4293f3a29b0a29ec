/*
 * Captures the generic type Gson needs to deserialize an untyped cached value.
 */
package bj.aiwibi.livreur

import com.google.gson.reflect.TypeToken

private class CachedValueType : TypeToken<Any>()
