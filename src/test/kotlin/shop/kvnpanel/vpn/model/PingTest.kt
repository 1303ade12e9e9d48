/*
 * Tests the model's latency checks over a signed-in account's servers: a full run, a run stopped
 * by a second ping(), and a single-server check that is refused while a native one is still
 * running. Waits advance AndroidHost rather than only idling the main looper.
 */
package shop.kvnpanel.vpn.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AndroidHost

@RunWith(RobolectricTestRunner::class)
class PingTest : ModelTest() {
    override fun step() = AndroidHost.step()

    @Test
    fun pingMeasuresEveryServer() {
        val model = signedIn()
        val servers = model.state.value.servers
        model.ping()
        until { !model.state.value.pinging }
        assertEquals("Проверка завершена.", model.state.value.message)
        val latencies = model.state.value.latencies
        servers.forEach {
            val latency = latencies.getValue(it.id)
            // Each result is stored under keys that carry the server id. The latencyAt entry is
            // filled only when the latency is zero or more, so a negative result leaves it empty.
            assertEquals(latency.toString(), model.store.setting("latency.${it.id}"))
            assertEquals("profile-v2", model.store.setting("latencyKind.${it.id}"))
            assertEquals(latency >= 0, model.store.setting("latencyAt.${it.id}").isNotEmpty())
        }
        // Only non-native servers must answer; native ones may keep a negative result.
        assertTrue(servers.filterNot { it.native }.all { latencies.getValue(it.id) >= 0 })
        // A second ping() during the run stops it.
        model.clearMessage()
        model.ping()
        model.ping()
        until { !model.state.value.pinging && model.state.value.pingingIds.isEmpty() }
        assertEquals("", model.state.value.message)
        // One server at a time; a native check in progress refuses another.
        val native = servers.first { it.native }
        model.ping(native)
        model.ping(servers.first { !it.native })
        assertEquals("Дождитесь проверки или нажмите «Стоп».", model.state.value.message)
        until { native.id !in model.state.value.pingingIds }
    }
}
