package shop.kvnpanel.vpn

// Default content type for list items: always null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
