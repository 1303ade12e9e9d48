package shop.kvnpanel.vpn.model

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import shop.kvnpanel.vpn.AppModel
import shop.kvnpanel.vpn.data.AppVisibility
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.VpnRuntime
import stubs.host.AndroidHost
import stubs.server.StandInServer

// Shared steps of the model's tests: the stand-in server, Android's part (VPN consent given), models made (and cleared)
// like the activity's, waiting on the main looper.
abstract class ModelTest {
    val server: StandInServer = StandInServer.start()
    val app: Application = ApplicationProvider.getApplicationContext()
    private val stores = mutableMapOf<AppModel, ViewModelStore>()

    @Before
    fun fresh() {
        server.reset()
        AndroidHost.install()
        VpnRuntime.update(Connection())
        AppVisibility.set(false)
    }

    @After
    fun clearModels() {
        stores.values.forEach(ViewModelStore::clear)
        AndroidHost.settleUpdates()
    }

    /** A model as viewModels() makes it, once its start-up refresh is over. */
    fun model(): AppModel {
        val store = ViewModelStore()
        val model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[AppModel::class.java]
        stores[model] = store
        until { !model.state.value.loading }
        return model
    }

    /** Ends a model as when its activity finishes. */
    fun clear(model: AppModel) = stores.remove(model)!!.clear()

    fun signedIn(email: String = "user@kvn.example", kind: String = "paid"): AppModel {
        server.addAccount(email, "secret1", kind)
        return model().also {
            it.login(email, "secret1")
            until { it.state.value.servers.isNotEmpty() && !it.state.value.loading }
        }
    }

    /** Steps (by default the main looper, its clock 4x faster than real time) until [done], for at most 30 s. */
    fun until(done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            step()
            Thread.sleep(10)
        }
    }

    open fun step() = idle(40)

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
