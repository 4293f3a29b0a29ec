/*
 * Renders the "À accepter" section header in red, counting the deliveries that await acceptance.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MissionsToAcceptHeader(
    private val toAccept: List<Delivery>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        SectionHeader("\u00c0 accepter", toAccept.size, Brand.red)
    }
}
