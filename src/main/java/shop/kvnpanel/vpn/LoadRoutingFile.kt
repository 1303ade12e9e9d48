/*
 * Reads a user-picked list file on the IO dispatcher, caps it at 256 KB, turns it into one domain
 * per line via RoutingRules.domains, and writes the result, the site mode and any error message
 * into the caller's Compose states.
 */
package shop.kvnpanel.vpn

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import shop.kvnpanel.vpn.data.RoutingRules

suspend fun loadRoutingFile(
    context: Context,
    uri: Uri,
    domains: MutableState<String>,
    siteMode: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        val text = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                // Stop reading once the list grows past 256 KB and reject it below.
                while (output.size() <= 256 * 1024) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                // A file of exactly 262144 bytes ends on read returning -1 and passes; one byte
                // more stops the loop and fails here.
                if (output.size() > 256 * 1024) {
                    throw IllegalArgumentException("Файл слишком большой. Выберите список до 256 КБ.")
                }
                output.toString("UTF-8")
            } ?: throw IllegalStateException("Не удалось открыть файл.")
        }
        domains.value = RoutingRules.domains(text).joinToString("\n")
        // A loaded list moves the mode off "all" to "exclude"; any other mode stays.
        if (siteMode.value == "all") siteMode.value = "exclude"
        error.value = ""
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing it as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось открыть список."
    }
}
