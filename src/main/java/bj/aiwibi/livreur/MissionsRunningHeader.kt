/*
 * Renders the "En cours" section header in blue, with the number of running deliveries as its
 * count.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MissionsRunningHeader(
    private val running: List<Delivery>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        SectionHeader("En cours", running.size, Brand.blue)
    }
}
