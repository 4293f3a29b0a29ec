/*
 * Captures List of QueuedAction so Gson can rebuild each queued action with its proper type.
 */
package bj.aiwibi.livreur

import com.google.gson.reflect.TypeToken

private class QueuedActionListType : TypeToken<List<QueuedAction>>()
