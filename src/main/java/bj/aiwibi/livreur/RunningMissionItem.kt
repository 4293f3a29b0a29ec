/*
 * Renders the running delivery at a lazy-list index as a MissionCard; tapping the card passes that
 * delivery to vm.open.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RunningMissionItem(
    private val items: List<Delivery>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val delivery = items[index]
        MissionCard(delivery) { vm.open(delivery) }
    }
}
