package shop.kvnpanel.vpn

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
