/*
 * Draws a row of three summary tiles in a lazy-list item: running count, to-accept count and the
 * total fee still to earn.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Summary tiles shown at the top of the missions list.
internal class MissionsStatsRow(
    private val running: List<Delivery>,
    private val toAccept: List<Delivery>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The two count tiles take one weight unit each and use a main and soft colour pair.
            StatTile(
                running.size.toString(),
                "En cours",
                Modifier.weight(1.0f),
                Brand.blue,
                Brand.blueSoft,
            )
            StatTile(
                toAccept.size.toString(),
                "\u00c0 accepter",
                Modifier.weight(1.0f),
                Brand.red,
                Brand.redSoft,
            )
            // Sums fee over all of vm.missions rather than the two lists passed in, so an empty
            // list shows zero; weight 1.4 of 3.4 makes this tile widest.
            StatTile(
                fcfa(vm.missions.sumOf { it.fee }),
                "\u00c0 gagner",
                Modifier.weight(1.4f),
            )
        }
    }
}
