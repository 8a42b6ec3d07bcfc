/*
 * Stand-in for the VPN/TUN device, registered for every Robolectric run (robolectric.properties).
 * Robolectric has no VPN service behind VpnService.Builder: the address, route and DNS calls are
 * taken as given, and establish hands back one end of a real pipe as the TUN descriptor, or null,
 * as a device does, while VPN consent is missing.
 */
package brut.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** The far end of the pipe, kept open while the TUN end is in use. */
    private var device: ParcelFileDescriptor? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val (tun, far) = ParcelFileDescriptor.createPipe()
        device = far
        return tun
    }
}
