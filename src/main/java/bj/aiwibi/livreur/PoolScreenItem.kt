/*
 * Renders one row of the delivery pool list. It takes the delivery at the given index and shows it
 * in a delivery card, with the pickup distance computed locally. When claiming is blocked for a
 * reason other than the screen-wide one, it adds a warning text below the card.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PoolScreenItem(
    private val items: List<Delivery>,
    private val vm: AppViewModel,
    private val reason: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val d = items[index]
        // A null canClaim counts as claimable; only an explicit false blocks claiming.
        val canClaim = d.canClaim != false
        val localDistance = poolScreenDistance(vm, d)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            DeliveryCard(
                d.copy(
                    // distance shown rounded to one decimal
                    distanceToPickupKm =
                        localDistance?.let {
                            // For example, 3.46 km becomes 34.6, rounds to 35, then divided by
                            // 10.0 gives 3.5.
                            Math.round(it * 10) / 10.0
                        },
                ),
                action = DeliveryDetailsContent(vm, d, canClaim),
                onClick = remember(vm, d) { OpenDeliveryAction(vm, d) },
            )
            val blocked = d.blockedReason
            // A reason equal to the shared one is skipped, so the same text is not repeated under
            // every row.
            if (!canClaim && blocked != null && blocked != reason) {
                Text(blocked, color = Color(0xFFB45309), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 8.dp))
            }
        }
    }
}
