/*
 * Keeps small strings in two private SharedPreferences files: "secure" holds values such as the
 * session, cached replies and the device id, and "settings" holds user settings and the favorites
 * set. Missing keys read as "" or the given default.
 */
package shop.kvnpanel.vpn.data

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

// Key/value store on the device (private SharedPreferences): values (session, cached replies) and settings.
class SecureStore(context: Context) {
    private val values = context.getSharedPreferences("secure", Context.MODE_PRIVATE)
    private val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun read(key: String): String = values.getString(key, null).orEmpty()

    fun write(key: String, value: String) = values.edit { putString(key, value) }

    fun setting(key: String, default: String = ""): String = settings.getString(key, default) ?: default

    fun setSetting(key: String, value: String) = settings.edit { putString(key, value) }

    /**
     * toSet copies the set the preferences return, because Android's set must not be changed by
     * callers.
     */
    fun favorites(): Set<String> = settings.getStringSet("favorites", null).orEmpty().toSet()

    /**
     * The lock on the class covers every instance, so two quick toggles cannot both start from the
     * same old set. For example, {a} plus a toggle of b gives {a, b}.
     */
    fun favorite(id: String) = synchronized(SecureStore::class) {
        replaceFavorites(favorites().let { if (id in it) it - id else it + id })
    }

    fun replaceFavorites(ids: Set<String>) = settings.edit { putStringSet("favorites", ids) }

    // A random id made once and kept.
    fun deviceId(): String = synchronized(SecureStore::class) {
        // commit writes synchronously, so the id is stored before it is returned. The lock stops
        // two callers from creating different ids.
        values.getString("deviceId", null) ?: UUID.randomUUID().toString().also { values.edit(commit = true) { putString("deviceId", it) } }
    }
}
