/*
 * Wraps a call to deliveryListContent as a function that takes a LazyListScope. The constructor
 * captures every argument, and each invoke forwards them in the same order with the scope appended
 * last.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.lazy.LazyListScope

class DeliveryListContent(
    val vm: AppViewModel,
    val onSelect: () -> Unit,
    val p: DriverProfile?,
    val screen: ScreenInfo,
    val delivery: Delivery?,
    val announce: String?,
    val onClose: () -> Unit,
    val driverLabel: String?,
    val automationHint: String?
) : Function1<LazyListScope, Any?> {

    override fun invoke(scope: LazyListScope): Any? {
        return deliveryListContent(
            vm, onSelect, p, screen, delivery, announce,
            onClose, driverLabel, automationHint, scope
        )
    }
}
