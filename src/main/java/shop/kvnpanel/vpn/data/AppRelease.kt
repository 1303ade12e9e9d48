/*
 * Immutable record of an app release: code, version, path, sha and bytes.
 */
package shop.kvnpanel.vpn.data

data class AppRelease(val code: Long, val version: String, val path: String, val sha: String, val bytes: Long)
