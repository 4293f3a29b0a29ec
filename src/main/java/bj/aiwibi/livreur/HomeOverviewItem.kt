/*
 * Shows a summary of three count tiles, computed at composition time from the view model's
 * missions and pool lists. Tapping any tile asks the view model to switch tabs.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Home list item with one tile each for the missions, the missions awaiting acceptance and the pool.
internal class HomeOverviewItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SectionTitle(title = "En un coup d'œil")
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(space = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each of the three tiles has weight 1f, so they split the row width equally after
                // the two 10dp gaps. This value counts every mission, including those awaiting
                // acceptance: with 5 missions, 2 of them "affectee", the tiles show 5 and 2.
                GlanceTile(
                    value = vm.missions.size.toString(),
                    label = "En cours",
                    tint = Brand.blue,
                    tintSoft = Brand.blueSoft,
                    modifier = Modifier.weight(1f),
                    onClick = { vm.selectTab(Tab.MISSIONS) }
                )
                // Only an exact "affectee" status matches; any other status or spelling is left
                // out of this count.
                val toAcceptCount =
                    vm.missions.count { it.status == "affectee" }
                // Opens the same missions tab as the first tile; no status filter is passed along.
                GlanceTile(
                    value = toAcceptCount.toString(),
                    label = "À accepter",
                    tint = Brand.red,
                    tintSoft = Brand.redSoft,
                    modifier = Modifier.weight(1f),
                    onClick = { vm.selectTab(Tab.MISSIONS) }
                )
                // The pool size is counted separately from missions, so a job appears here only if
                // it is in vm.pool.
                GlanceTile(
                    value = vm.pool.size.toString(),
                    label = "Disponibles",
                    tint = Brand.violet,
                    tintSoft = Brand.violetSoft,
                    modifier = Modifier.weight(1f),
                    onClick = { vm.selectTab(Tab.POOL) }
                )
            }
        }
    }
}
