/*
 * Builds a new access object from a cached one plus fresh kind, expiry, usage and device data,
 * never altering the input. Device gate keys are applied last, whatever the kind.
 */
package shop.kvnpanel.vpn.data

import org.json.JSONObject

internal object AccessState {
    private val freeKeys = listOf(
        "day", "reset_at", "daily_limit_bytes", "used_bytes", "remaining_bytes",
        "meter_session", "reported_bytes", "accounting"
    )

    fun merge(
        current: JSONObject,
        kind: String,
        expires: String,
        usage: JSONObject?,
        device: JSONObject?,
    ): JSONObject {
        // Changing between free and paid starts empty, with active true only for paid; otherwise
        // the string round-trip yields an independent copy.
        val result = if (kind in setOf("free", "paid") && current.optString("kind") != kind) {
            JSONObject().put("kind", kind).put("active", kind == "paid")
        } else {
            JSONObject(current.toString())
        }
        if (kind in setOf("free", "paid") && expires.isNotBlank()) result.put("expires_at", expires)
        if (kind == "free" && usage?.optString("kind") == "free") {
            val keys = usage.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key !in setOf("subscriptions", "node_order")) result.put(key, usage.get(key))
            }
        }
        // Paid access drops the daily meter fields, including any copied from current.
        if (kind == "paid") freeKeys.forEach(result::remove)
        listOf("can_connect", "device_count", "device_limit", "device_admin_exempt", "device_reason", "connection_message")
            .forEach { key -> if (device?.has(key) == true) result.put(key, device[key]) }
        return result
    }
}
