/*
 * Text button that flips a caller-owned Boolean on each click, with its label read from the same
 * state.
 */
package bj.aiwibi.livreur

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun LoginRevealButton(revealState: MutableState<Boolean>) {
    var reveal by revealState
    // Writing through the delegate sets revealState.value, so every reader recomposes.
    TextButton(onClick = { reveal = !reveal }) {
        LoginRevealButtonText(revealState)
    }
}
