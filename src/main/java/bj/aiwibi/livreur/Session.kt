/*
 * Keeps the app's persisted session and settings in a private SharedPreferences store named
 * session, opened by init. Getters fall back to null or defaults until init has run, but setters
 * write through prefs directly and so need init first. Writes use apply, so they reach disk
 * asynchronously. Changing country resets the token, offline queue and cache, and clearing the
 * token also unlocks the app.
 */
package bj.aiwibi.livreur

import android.content.Context
import android.content.SharedPreferences

object Session {
    private lateinit var prefs: SharedPreferences
    fun init(context: Context) { prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE) }
    var token: String?
        get() = if (::prefs.isInitialized) prefs.getString("token", null) else null
        set(value) { prefs.edit().apply { if (value == null) remove("token") else putString("token", value) }.apply()
            // Clearing the token also unlocks the app (AppState.locked = false).
            if (value == null) AppState.locked = false }
    // Pays choisi.
    var country: String?
        get() = if (::prefs.isInitialized) prefs.getString("country", null) else null
        set(value) {
            // Setting the same country again returns here, so the token, queue and cache survive;
            // before init the getter yields null, so setting null does nothing.
            if (value == country) return
            // Changement de pays : on efface le jeton, la file d'attente et le cache.
            token = null; queue = null; clearCache()
            // The new country is stored only after the reset, and a null value removes the key.
            prefs.edit().apply { if (value == null) remove("country") else putString("country", value) }.apply()
        }

    // Mode de l'application, "driver" par defaut.
    var mode: String
        get() = if (::prefs.isInitialized) prefs.getString("mode", "driver") ?: "driver" else "driver"
        set(value) { prefs.edit().putString("mode", value).apply() }

    // Theme choisi, "system" par defaut.
    var theme: String
        get() = if (::prefs.isInitialized) prefs.getString("theme", "system") ?: "system" else "system"
        set(value) { prefs.edit().putString("theme", value).apply() }

    // Reglages sauvegardes (cles prefixees par "set_").
    fun getFloat(key: String, default: Float) = if (::prefs.isInitialized) prefs.getFloat("set_$key", default) else default
    /**
     * Each setting key gets the set_ prefix, e.g. putFloat("zoom", 1.5f) writes set_zoom, keeping
     * settings apart from the token, country and cache keys.
     */
    fun putFloat(key: String, value: Float) { prefs.edit().putFloat("set_$key", value).apply() }
    fun getLong(key: String, default: Long) = if (::prefs.isInitialized) prefs.getLong("set_$key", default) else default
    fun putLong(key: String, value: Long) { prefs.edit().putLong("set_$key", value).apply() }
    fun getBool(key: String, default: Boolean) = if (::prefs.isInitialized) prefs.getBoolean("set_$key", default) else default
    fun putBool(key: String, value: Boolean) { prefs.edit().putBoolean("set_$key", value).apply() }
    fun getText(key: String, default: String) = if (::prefs.isInitialized) prefs.getString("set_$key", default) ?: default else default
    fun putText(key: String, value: String) { prefs.edit().putString("set_$key", value).apply() }

    // Empreinte du code PIN du verrouillage.
    var pinHash: String?
        get() = if (::prefs.isInitialized) prefs.getString("pin_hash", null) else null
        set(value) { prefs.edit().apply { if (value == null) remove("pin_hash") else putString("pin_hash", value) }.apply() }

    // Date de 1re utilisation, enregistree au premier acces.
    val firstSeen: Long
        get() {
            // Before init nothing is stored, so each call returns a fresh current time.
            if (!::prefs.isInitialized) return System.currentTimeMillis()
            val v = prefs.getLong("first_seen", 0L)
            // Zero means absent: the first initialized read stores the current time, and later
            // reads return that same value.
            if (v > 0) return v
            val now = System.currentTimeMillis()
            prefs.edit().putLong("first_seen", now).apply()
            return now
        }
    // File d'attente des actions hors-ligne.
    var queue: String?
        get() = if (::prefs.isInitialized) prefs.getString("action_queue", null) else null
        set(value) { prefs.edit().apply { if (value == null) remove("action_queue") else putString("action_queue", value) }.apply() }

    // Cache hors-ligne (cle -> JSON).
    fun putCache(key: String, json: String) { prefs.edit().putString("cache_$key", json).apply() }
    /**
     * Cache entries live under cache_ plus the key, e.g. getCache("orders") reads cache_orders;
     * null means no entry or no init.
     */
    fun getCache(key: String): String? = if (::prefs.isInitialized) prefs.getString("cache_$key", null) else null
    /**
     * Filters the keys of prefs.all by the cache_ prefix and removes them in one editor, leaving
     * settings, token and queue untouched.
     */
    fun clearCache() { prefs.edit().apply { prefs.all.keys.filter { it.startsWith("cache_") }.forEach { remove(it) } }.apply() }
}
