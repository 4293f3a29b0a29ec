/*
 * Click action that, when invoked, passes its stored delivery to vm.open.
 */
package bj.aiwibi.livreur

internal class OpenDeliveryAction(
    private val vm: AppViewModel,
    private val delivery: Delivery,
) : Function0<Unit> {
    override fun invoke() {
        vm.open(delivery)
    }
}
