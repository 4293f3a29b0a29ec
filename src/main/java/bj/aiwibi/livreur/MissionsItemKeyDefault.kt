package bj.aiwibi.livreur

// Default key: every item gets none.
internal object MissionsItemKeyDefault : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key each item by its position.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
