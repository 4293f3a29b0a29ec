/*
 * Returns null for any argument, so every item gets no key.
 */
package bj.aiwibi.livreur

internal object AlertListDefaultKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
