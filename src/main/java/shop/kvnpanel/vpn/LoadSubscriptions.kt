/*
 * Reads or downloads each subscription's body and parses it into servers, joining all results into
 * one list in subscription order.
 */
package shop.kvnpanel.vpn

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.data.Servers
import shop.kvnpanel.vpn.vpn.Diagnostics

// Loads every subscription in parallel, limited by the semaphore; a failing subscription yields no servers.
internal suspend fun CoroutineScope.loadSubscriptions(
    subscriptions: JSONArray, semaphore: Semaphore, model: AppModel
): List<Server> = (0 until subscriptions.length()).map { index ->
    async {
        // The permit covers both the network fetch and parsing, so the semaphore's permit count
        // caps concurrent downloads.
        semaphore.withPermit {
            try {
                val item = subscriptions.getJSONObject(index)
                // A non-blank inline body skips the network; otherwise a missing url field throws
                // and ends up in the catch below.
                val body = item.optString("body").ifBlank { model.api.subscription(item.getString("url")) }
                Servers.parse(body)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Diagnostics.record(model.getApplication<Application>(), "subscription", error)
                emptyList()
            }
        }
    }
}.awaitAll().flatten()
