/*
 * Turns a per-item content-type function into an index-based one via items[index].
 */
package bj.aiwibi.livreur

class ItemContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
