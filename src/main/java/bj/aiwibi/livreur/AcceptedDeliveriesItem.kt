/*
 * Renders the pending-delivery section of a lazy list: a title showing a count, then one tappable
 * card per delivery.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AcceptedDeliveriesItem(toAccept: List<Delivery>, current: Delivery?, vm: AppViewModel) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("À accepter (${toAccept.size})")
        // Drops the delivery whose id matches current's, so the title's count, taken before
        // filtering, can exceed the cards shown by one; tapping a card passes that delivery to
        // vm.open.
        toAccept.filter { it.id != current?.id }.forEach { d -> DeliveryCard(d, onClick = { vm.open(d) }) }
    }
}
