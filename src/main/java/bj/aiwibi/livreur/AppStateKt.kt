@file:JvmName("AppStateKt")

package bj.aiwibi.livreur

import java.security.MessageDigest

import kotlinx.coroutines.delay

/**
 * Rafraîchissement temps réel d'un écran : appelle [refresh] à chaque retour
 * au premier plan, puis à intervalle régulier tant que l'appli est au premier plan.
 * Rien ne se rafraîchit en arrière-plan.
 */
suspend fun realtimeLoop(intervalMs: Long, refresh: suspend () -> Unit) {
    // -1 never equals resumes, which starts at 0, so the first foreground pass always refreshes.
    var lastResumes = -1
    var lastRun = 0L
    while (true) {
        val now = System.currentTimeMillis()
        if (AppState.foreground &&
            (AppState.resumes != lastResumes || now - lastRun >= intervalMs)
        ) {
            lastResumes = AppState.resumes
            lastRun = now
            refresh()
        }
        // Polling every 500 ms limits how late a resume or interval is noticed.
        delay(500)
    }
}

/** Empreinte SHA-256 du code secours (le code en clair n'est pas conservé). */
fun pinHash(pin: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // The prefixed text is hashed, for example "livreur-pin:1234". The result is 64 lowercase hex
    // characters.
    val bytes = digest.digest("livreur-pin:$pin".toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}
