package bj.aiwibi.livreur

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Observable update notice: a message and a link, both null when unset. */
object UpdateGate {
    /**
     * Backed by Compose state so composables reading message or url recompose whenever either is
     * set.
     */
    private val messageState: MutableState<String?> = mutableStateOf(null)
    private val urlState: MutableState<String?> = mutableStateOf(null)

    var message: String?
        get() = messageState.value
        set(value) {
            messageState.value = value
        }

    var url: String?
        get() = urlState.value
        set(value) {
            urlState.value = value
        }
}
