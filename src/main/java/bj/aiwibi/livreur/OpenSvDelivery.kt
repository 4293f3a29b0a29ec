/*
 * A reusable no-argument callback that asks the view model to open one delivery.
 */
package bj.aiwibi.livreur

internal class OpenSvDelivery(
    private val vm: SupervisorViewModel,
    private val d: SvDelivery,
) : () -> Unit {
    override fun invoke() {
        vm.open(d)
    }
}
