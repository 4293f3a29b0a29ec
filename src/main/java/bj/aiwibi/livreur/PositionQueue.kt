/*
 * Stores position points as a JSON array in private SharedPreferences, appended by add and drained
 * by flush. Each read-modify-write runs under one lock, which flush releases around the network
 * call, so points added meanwhile land behind the batch being sent.
 */
package bj.aiwibi.livreur

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/** File d'attente persistante des positions. FIFO ; les plus anciennes sont
 *  supprimées si elle dépasse [MAX]. */
object PositionQueue {
    private const val MAX = 3000
    private const val KEY = "queue"
    private val gson = Gson()
    private val type: Type = object : TypeToken<MutableList<PositionPoint>>() {}.type
    private val lock = Any()

    private fun prefs(context: Context) =
        context.getSharedPreferences("positions", Context.MODE_PRIVATE)

    fun add(context: Context, point: PositionPoint) {
        synchronized(lock) {
            val list = load(context)
            list.add(point)
            // Keeps the newest MAX points: at 3001 entries the oldest one is dropped.
            val trimmed = if (list.size > MAX) list.takeLast(MAX) else list
            prefs(context).edit().putString(KEY, gson.toJson(trimmed)).apply()
        }
    }

    fun size(context: Context): Int = synchronized(lock) { load(context).size }

    /** Envoie la file par paquets de 200 jusqu'à vidage (ou erreur réseau / session non autorisée). */
    suspend fun flush(context: Context) {
        while (true) {
            val batch = synchronized(lock) { load(context).take(200) }
            if (batch.isEmpty()) return
            val result = call { Api.service.position(PointsRequest(batch)) }
            // Network errors and unauthorized sessions stop flushing with the batch kept; other
            // errors fall through and drop it.
            if (result is Result.Err && (result.code == "NETWORK" || result.unauthorized)) return
            synchronized(lock) {
                val list = load(context)
                // Removes by count from the head, where the batch sat when it was read.
                repeat(batch.size) { if (list.isNotEmpty()) list.removeAt(0) }
                prefs(context).edit().putString(KEY, gson.toJson(list)).apply()
            }
        }
    }

    private fun load(context: Context): MutableList<PositionPoint> {
        val json = prefs(context).getString(KEY, null) ?: return mutableListOf()
        // Unparsable stored JSON reads as an empty list, so the next write replaces it.
        return runCatching { gson.fromJson<MutableList<PositionPoint>>(json, type) }
            .getOrNull() ?: mutableListOf()
    }
}
