package shop.kvnpanel.vpn.data

// What the update check knows: the release, its phase, download progress and the last error message.
data class UpdateState(
    val release: AppRelease? = null,
    val phase: String = "idle",
    val progress: Int = 0,
    val message: String = "",
)
