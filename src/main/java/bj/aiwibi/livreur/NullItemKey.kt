/*
 * Key function that ignores its argument and always returns null.
 */
package bj.aiwibi.livreur

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
