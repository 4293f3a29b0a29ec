package bj.aiwibi.livreur

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Demande d'appel partagée : nom et numéro (chiffres et '+' seulement). */
object CallCenter {
    var pending by mutableStateOf<Pair<String?, String>?>(null)

    /** Résumé de l'appel terminé (durée, interlocuteur). */
    var result by mutableStateOf<String?>(null)

    private var startedAt = 0L
    private var who: String? = null

    fun ask(name: String?, phone: String) {
        // Example: "+1 (555) 010" is stored as "+1555010".
        pending = name to phone.filter { it.isDigit() || it == '+' }
    }

    fun started(name: String?) {
        startedAt = System.currentTimeMillis()
        who = name
    }

    /** Au retour : résume la durée de l'appel lancé par started(). */
    fun onResume() {
        val t0 = startedAt
        // Zero means no call was started, so result is left unchanged.
        if (t0 == 0L) return
        val dur = (System.currentTimeMillis() - t0) / 1000
        // Reset before the 3 s check, so a later resume never reports this call again.
        startedAt = 0L
        if (dur < 3) return   // moins de 3 s : aucun résumé
        val d = who?.let { " avec $it" } ?: ""
        // Example: 75 s gives "1 min 15 s".
        result = "Appel terminé$d · " + if (dur >= 60) "${dur / 60} min ${dur % 60} s" else "$dur s"
    }
}
