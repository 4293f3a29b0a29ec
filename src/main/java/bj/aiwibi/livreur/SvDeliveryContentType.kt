/*
 * Adapts a per-delivery content-type function into a lookup by list index.
 */
package bj.aiwibi.livreur

private class SvDeliveryContentType(private val contentType: (SvDelivery) -> Any?, private val items: List<SvDelivery>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
