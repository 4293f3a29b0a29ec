/*
 * Draws a horizontally scrollable row of three filter chips for the history list. Each label
 * carries a count, taken from vm.history for "all" and from the done and failed lists passed in
 * for the other two. The selection is not stored here. A chip shows as selected when
 * filterDelegate's value equals its key, and tapping a chip writes that key back, so every reader
 * of the same MutableState sees the change.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Ligne de filtres de l'historique : toutes, livrées, échecs.
 * Le filtre choisi est écrit dans l'état partagé `filterDelegate`.
 */
internal class HistoryFilterRowContent(
    private val vm: AppViewModel,
    private val done: List<Delivery>,
    private val failed: List<Delivery>,
    private val filterDelegate: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Horizontal scrolling keeps every chip reachable when the labels are wider than the
        // screen.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "all", "done" and "failed" are the only values this row ever writes, and a value
            // matching none of them leaves every chip unselected.
            for ((key, label) in listOf(
                "all" to "Toutes (${vm.history.size})",
                "done" to "Livr\u00e9es (${done.size})",
                "failed" to "\u00c9checs (${failed.size})",
            )) {
                // Selected chips use Brand.primary with white text, while unselected chips keep
                // FilterChip's default colors.
                FilterChip(
                    selected = filterDelegate.value == key,
                    onClick = { filterDelegate.value = key },
                    label = { Text(label) },
                    shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = Brand.primary,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }
    }
}
