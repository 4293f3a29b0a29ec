package bj.aiwibi.livreur

// Maps a list index to the key of the item at that index.
internal class MissionsItemKeyTwo<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, and every returned key must be unique.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
