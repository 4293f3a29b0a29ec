/*
 * Shows a lazy-list item holding a "Passer en ligne" button whose click calls
 * vm.setAvailable(true).
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PoolOnlineItem(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        PrimaryButton("Passer en ligne", { vm.setAvailable(true) })
    }
}
