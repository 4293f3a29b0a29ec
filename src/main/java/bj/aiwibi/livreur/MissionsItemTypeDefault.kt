package bj.aiwibi.livreur

// Default content type: every item gets none.
internal object MissionsItemTypeDefault : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared reuse group.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
