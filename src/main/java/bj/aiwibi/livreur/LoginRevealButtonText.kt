/*
 * Picks the reveal button's label from the shared state: "Cacher" while true, "Voir" while false.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun RowScope.LoginRevealButtonText(revealState: MutableState<Boolean>) {
    val reveal by revealState
    Text(if (reveal) "Cacher" else "Voir")
}
