/*
 * Builds the next routing rules from the form fields of whichever page is open (the apps page or
 * the sites page), checks them, writes them to the store on the IO dispatcher, and then updates
 * the shared state and goes back to the main page. saving stays true for the whole call and is
 * reset in finally. A failed check or a failed save puts its message in error. When the stored
 * JSON changes while the connection is connected, connecting or reconnecting, it calls
 * model.connect().
 */
package shop.kvnpanel.vpn

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shop.kvnpanel.vpn.data.RoutingRules
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.VpnRuntime

suspend fun saveRoutingSettings(
    model: AppModel,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    page: MutableState<String>,
    appMode: MutableState<String>,
    selected: MutableState<Set<String>>,
    saved: MutableState<RoutingRules>,
    domains: MutableState<String>,
    siteMode: MutableState<String>,
    useService: MutableState<Boolean>,
    error: MutableState<String>,
    snackbar: SnackbarHostState,
) {
    saving.value = true
    try {
        // Only the open page's fields replace those in saved, so the other page keeps its last
        // saved rules.
        val next =
            if (page.value == "apps") {
                // A failing require throws IllegalArgumentException, and the handler below shows
                // its message in error.
                require(
                    appMode.value != "include" || selected.value.isNotEmpty()
                ) { "Выберите приложения или оставьте режим «Все»." }
                saved.value.copy(appMode = appMode.value, apps = selected.value)
            } else {
                val list = RoutingRules.domains(domains.value)
                require(siteMode.value == "all" || list.isNotEmpty()) {
                    "Добавьте адрес или оставьте режим «Все»."
                }
                saved.value.copy(
                    siteMode = siteMode.value,
                    sites = list,
                    useService = useService.value,
                )
            }

        // Change is judged by comparing serialized JSON; saving identical rules still writes the
        // store but skips the reconnect.
        val changed = next.json().toString() != saved.value.json().toString()
        withContext(Dispatchers.IO) { next.save(model.store) }
        saved.value = next
        page.value = "main"
        error.value = ""
        // Reconnect an active connection so the changed rules take effect.
        if (changed && VpnRuntime.connection.value.state in
            setOf(
                ConnectionState.CONNECTED,
                ConnectionState.CONNECTING,
                ConnectionState.RECONNECTING,
            )
        ) {
            model.connect()
        }
        // Launched in scope so this call returns without waiting for the snackbar to finish
        // showing.
        scope.launch { snackbar.showSnackbar("Настройки сохранены.") }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so a cancelled caller is not reported as a save error.
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message ?: "Не удалось сохранить настройки."
    } finally {
        saving.value = false
    }
}
