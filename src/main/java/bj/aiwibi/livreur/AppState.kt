package bj.aiwibi.livreur

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppState {
    var theme by mutableStateOf("system")
        private set

    /** Échelle de texte de l'appli (accessibilité). */
    var textScale by mutableStateOf(1f)
        private set

    /** Garder l'écran allumé. */
    var keepScreenOn by mutableStateOf(true)
        private set

    /** Retour haptique (vibrations). */
    var vibrate by mutableStateOf(true)
        private set

    /** Application de navigation préférée pour le guidage ("auto" par défaut). */
    var navApp by mutableStateOf("auto")
        private set

    /** Type de fond de carte utilisé dans l'appli ("satellite" par défaut). */
    var mapType by mutableStateOf("satellite")
        private set

    /** Bulles d'aide contextuelles ("auto" par défaut). */
    var tips by mutableStateOf("auto")
        private set

    /** Verrouillage de l'appli ; toute modification est persistée dans la session. */
    private var lockedState by mutableStateOf(false)
    /**
     * The setter persists the value, so a lock survives a process restart.
     */
    var locked: Boolean
        get() = lockedState
        set(value) {
            lockedState = value
            Session.putBool("locked", value)
        }

    /** Visite guidée terminée. */
    var onboarded by mutableStateOf(false)
        private set

    /** Splash d'ouverture déjà joué : gardé en mémoire pour le processus,
     *  non persisté. */
    var splashDone by mutableStateOf(false)

    /** Verrou système (biométrie ou code PIN du terminal) activé par l'opérateur. */
    var deviceLock by mutableStateOf(true)
        private set

    fun chooseTheme(value: String) {
        theme = value
        Session.theme = value
    }

    /** Relit les préférences persistées. */
    fun loadTheme() {
        // These defaults match the initial values above, so a fresh install reads the same state.
        theme = Session.theme
        textScale = Session.getFloat("text_scale", 1f)
        keepScreenOn = Session.getBool("keep_screen_on", true)
        vibrate = Session.getBool("vibrate", true)
        navApp = Session.getText("nav_app", "auto")
        tips = Session.getText("tips", "auto")
        deviceLock = Session.getBool("device_lock", true)
        mapType = Session.getText("map_type", "satellite")
        onboarded = Session.getBool("onboarded", false)
    }

    fun chooseTextScale(value: Float) {
        // Out-of-range values are clamped, for example 2.0 is stored as 1.4.
        textScale = value.coerceIn(0.85f, 1.4f)
        Session.putFloat("text_scale", textScale)
    }

    fun chooseKeepScreenOn(value: Boolean) {
        keepScreenOn = value
        Session.putBool("keep_screen_on", value)
    }

    fun chooseVibrate(value: Boolean) {
        vibrate = value
        Session.putBool("vibrate", value)
    }

    fun chooseNavApp(value: String) {
        navApp = value
        Session.putText("nav_app", value)
    }

    fun chooseMapType(value: String) {
        mapType = value
        Session.putText("map_type", value)
    }

    fun chooseTips(value: String) {
        tips = value
        Session.putText("tips", value)
    }

    fun finishOnboarding() {
        onboarded = true
        Session.putBool("onboarded", true)
    }

    fun chooseDeviceLock(value: Boolean) {
        deviceLock = value
        Session.putBool("device_lock", value)
    }

    /**
     * Locks when a credential exists (a PIN hash, or device auth when enabled) and more than
     * LOCK_AFTER_MS has passed since the last stop. When last_stop is 0 the app has never stopped,
     * so it does not lock.
     */
    fun lockIfNeeded(context: Context) {
        // Aucun verrouillage hors session connectée
        if (Session.token == null) return
        // Déjà verrouillé (état persisté)
        if (Session.getBool("locked", false)) {
            // The flag is already persisted, so the backing state is set directly and skips the
            // write in the setter.
            lockedState = true
            return
        }
        val hasCredential = Session.pinHash != null || (deviceLock && DeviceAuth.available(context))
        val lastStop = Session.getLong("last_stop", 0L)
        if (hasCredential && lastStop > 0L && System.currentTimeMillis() - lastStop > LOCK_AFTER_MS) {
            locked = true
        }
    }

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    const val LOCK_AFTER_MS = 5 * 60 * 1000L

    /**
     * Présence au premier plan (alimente le rafraîchissement temps réel).
     * [resumes] augmente à chaque retour au premier plan.
     */
    @Volatile var foreground = false
    var resumes by mutableIntStateOf(0)
        private set

    fun onStart(context: Context) {
        // The lock is decided before foreground and resumes change, so realtimeLoop sees the new
        // lock state.
        lockIfNeeded(context)
        foreground = true
        resumes += 1
    }

    fun onStop() {
        foreground = false
        // last_stop is persisted, so the elapsed-time check still works after the process is
        // killed.
        Session.putLong("last_stop", System.currentTimeMillis())
    }
}
