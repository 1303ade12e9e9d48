// Host code: Android's Network under Robolectric. Its per-network lookups reach InetAddress.getAllByNameOnNet,
// which the JVM lacks, so a network's connections and lookups go through the JVM's own (the hosts file).
package stubs.host

import android.net.Network
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class NetworkShadow : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()

    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
