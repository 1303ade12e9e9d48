// Host code, not the app: plays Android's part under Robolectric for the start launcher and the tests
// (started services, the AmneziaWG worker's binding, VPN consent, tunnel descriptors, jobs, time on the main looper).
package stubs.host

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import shop.kvnpanel.vpn.data.AppUpdates
import shop.kvnpanel.vpn.data.NetworkEnvironment
import shop.kvnpanel.vpn.vpn.AwgWorkerService
import shop.kvnpanel.vpn.vpn.KvnVpnService

object AndroidHost {
    private var vpn: ServiceController<KvnVpnService>? = null
    private var startId = 0
    private var clock = System.nanoTime()
    /** What VpnService.isAlwaysOn / isLockdownEnabled answer (Android's VPN settings). */
    @JvmStatic var alwaysOn = false
    @JvmStatic var lockdown = false

    /** The running KvnVpnService, if any. */
    @JvmStatic val service: KvnVpnService? get() = vpn?.get()

    /** Once per test (each has a new Application): VPN consent given or not, the AmneziaWG worker bound, no protection. */
    @JvmStatic fun install(consent: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        vpn = null
        alwaysOn = false
        lockdown = false
        ShadowVpnService.setPrepareResult(if (consent) null else Intent(VpnService.SERVICE_INTERFACE))
        val worker = Robolectric.buildService(AwgWorkerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AwgWorkerService::class.java), worker.onBind(null))
        // NetworkEnvironment registers its callback once per process; register again with this test's ConnectivityManager.
        NetworkEnvironment::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        // lifecycle keeps its AndroidViewModelFactory statically with the first Application; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        clock = System.nanoTime()
    }

    /** Delivers started KvnVpnService intents (one instance until it stops itself), then lets the main looper run up to now. */
    @JvmStatic fun step() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Bindings are recorded here too; only KvnVpnService is started.
            if (intent.component?.className != KvnVpnService::class.java.name) continue
            dropStopped()
            val controller = vpn ?: Robolectric.buildService(KvnVpnService::class.java, intent).create().also { vpn = it }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        dropStopped()
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
    }

    /** Steps until [done] holds or [timeout] ms pass; true when it held. */
    @JvmStatic fun await(timeout: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            step()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /**
     * Steps until no update check holds AppUpdates' lock. A check still running when a test ends would resume on the
     * main looper after Robolectric has reset it, and keep the lock from the next test's checks.
     */
    @JvmStatic fun settleUpdates() {
        val lock = AppUpdates::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null) as Mutex
        await(10_000) { !lock.isLocked }
    }

    /** Runs every scheduled job once (data.UpdateJob), as Android does when one is due. */
    @JvmStatic fun runJobs() {
        val app = RuntimeEnvironment.getApplication()
        app.getSystemService(JobScheduler::class.java).allPendingJobs.forEach { job ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(job.service.className) as Class<JobService>
            val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
            var id: Int? = job.id
            val arguments = constructor.parameterTypes.map<Class<*>, Any?> {
                when (it) {
                    Int::class.javaPrimitiveType -> (id ?: 0).also { id = null }
                    Boolean::class.javaPrimitiveType -> false
                    Long::class.javaPrimitiveType -> 0L
                    else -> null
                }
            }
            Robolectric.buildService(type).create().get().onStartJob(constructor.newInstance(*arguments.toTypedArray()) as JobParameters)
        }
    }

    /** Brings network [id] up as validated Wi-Fi or, with [up] false, takes it away; NetworkEnvironment hears of it. */
    @JvmStatic fun network(id: Int, up: Boolean = true) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (up) shadowOf(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // What NetworkRequest.Builder asks for by default, and validated.
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach(::addCapability)
        }
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(ShadowNetwork.newInstance(id), capabilities)
    }

    private fun dropStopped() {
        vpn?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); vpn = null }
    }
}

/**
 * VpnService.Builder under Robolectric: its text-address methods need Android's InetAddress.parseNumericAddress
 * (only checked here), app checks ask the package manager through the Application, and establish() has no
 * interface (the tunnel is a scratch file's descriptor).
 */
@Implements(VpnService.Builder::class)
class TunnelBuilderShadow {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder.also { check(InetAddresses.isNumericAddress(address) && prefixLength >= 0) }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder.also { check(InetAddresses.isNumericAddress(address) && prefixLength >= 0) }

    @Implementation
    fun addDnsServer(address: String) = builder.also { check(InetAddresses.isNumericAddress(address)) }

    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}

/** Android's always-on and lockdown settings as AndroidHost holds them. */
@Implements(VpnService::class)
class VpnSettingsShadow : ShadowVpnService() {
    @Implementation
    fun isAlwaysOn() = AndroidHost.alwaysOn

    @Implementation
    fun isLockdownEnabled() = AndroidHost.lockdown
}

/** ParcelFileDescriptor.detachFd() needs Android's FileDescriptor internals: it hands over the number getFd() gives. */
@Implements(ParcelFileDescriptor::class)
class TunnelDescriptorShadow : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = fd
}
