package shop.kvnpanel.vpn

// Maps a list index to the key of the item at that index.
class ItemKeyAt(val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
