/*
 * Draws one delivery as a clickable card, picked by its position in items. A top row pairs the
 * reference with a status chip, and an InfoRow for the destination and one for the driver follow
 * below.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SvDeliveryItemContent(
    private val items: List<SvDelivery>,
    private val vm: SupervisorViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val d = items[index]
        val (fg, bg) = statusTone(d.status, d.isUrgent)
        // Keyed on vm and d, the click handler is rebuilt only when one of them changes, not on
        // every recomposition.
        AppCard(onClick = remember(vm, d) { OpenSvDelivery(vm, d) }) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // A weight without fill lets a long reference shrink and be cut to one line
                // instead of pushing the chip out.
                Text(
                    d.reference, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp)
                )
                // Urgency overrides the label, and a null label falls back to the raw status.
                StatusChip(
                    if (d.isUrgent) "Urgent" else (d.statusLabel ?: d.status), fg, bg
                )
            }
            Spacer(Modifier.height(10.dp))
            // Prefers the city, then the address, then a dash.
            InfoRow(
                Icons.Filled.Home, "Livraison",
                d.destination.city ?: d.destination.address ?: "—"
            )
            Spacer(Modifier.height(8.dp))
            // An unassigned delivery gets amber colours instead of blue.
            InfoRow(
                Icons.Filled.Person, "Livreur", d.driver?.name ?: "Non affecté",
                iconColor = if (d.driver != null) Brand.blue else Brand.amber,
                iconBg = if (d.driver != null) Brand.blueSoft else Brand.amberSoft,
            )
        }
    }
}
