/*
 * Draws one day's heading in the history list as a full-width row. The day's label sits on the
 * left and a pill-shaped badge sits on the right. The badge counts every delivery in `list`, but
 * it sums `fee` only over deliveries whose status is exactly "livree". Deliveries with any other
 * status therefore raise the count without adding to the total.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * En-tête d'un jour de l'historique : libellé du jour, nombre de livraisons
 * et total des frais des livraisons livrées.
 */
internal class DayHeaderContent(
    private val day: String,
    private val list: List<Delivery>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width the badge leaves free, which pushes the
            // badge to the row's end.
            Text(
                text = dayLabel(day),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // For example, fees 500 and 1000 on "livree" items plus one item with another status
            // give 3 and fcfa(1500), while an empty list gives 0 and fcfa of zero. The clip is
            // applied before the background so the background takes the circle shape, and the
            // padding comes last so it stays inside the pill.
            Text(
                text = "${list.size} \u00B7 ${fcfa(list.filter { it.status == "livree" }.sumOf { it.fee })}",
                color = Brand.primaryDark,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Brand.primarySoft)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            )
        }
    }
}
