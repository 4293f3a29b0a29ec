package bj.aiwibi.livreur

// Maps a list index to the content type of the item at that index.
internal class MissionsItemTypeTwo<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; items sharing a type can reuse compositions.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
