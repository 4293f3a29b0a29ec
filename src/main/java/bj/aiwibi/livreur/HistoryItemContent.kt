/*
 * Renders the history row at a given index and makes tapping it open that delivery through the
 * view model.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Ligne d'historique qui ouvre le détail de sa livraison.
 */
class HistoryItemContent(
    private val items: List<Delivery>,
    private val vm: AppViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val delivery = items[index]
        // Keyed on vm and delivery, so one action is reused across recompositions.
        val onClick = remember(vm, delivery) { OpenDeliveryAction(vm, delivery) }
        HistoryRow(delivery, onClick)
    }
}
