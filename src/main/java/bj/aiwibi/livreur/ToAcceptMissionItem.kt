/*
 * Renders the to-accept delivery at a lazy-list index as a MissionCard whose tap passes that
 * delivery to vm.open.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ToAcceptMissionItem(
    private val items: List<Delivery>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here.
        val delivery = items[index]
        MissionCard(delivery) { vm.open(delivery) }
    }
}
