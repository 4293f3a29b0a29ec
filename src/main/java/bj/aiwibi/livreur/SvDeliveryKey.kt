/*
 * Turns an index into the key of that delivery.
 */
package bj.aiwibi.livreur

private class SvDeliveryKey(private val key: (SvDelivery) -> Any, private val items: List<SvDelivery>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
