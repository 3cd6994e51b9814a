// Stand-in for Android's VpnService.Builder and its tun device, which Robolectric lacks: it records
// what the builder is given and establishes a plain file, opened read-write, as the tun.
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder
    private val app get() = RuntimeEnvironment.getApplication()

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val allowed = mutableListOf<String>()
    val disallowed = mutableListOf<String>()
    var tunFile: File? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addAllowedApplication(packageName: String) = add(allowed, disallowed, packageName)

    @Implementation
    fun addDisallowedApplication(packageName: String) = add(disallowed, allowed, packageName)

    // As Android does: NameNotFoundException for a package that is not installed, and no mixing of the lists.
    private fun add(to: MutableList<String>, other: List<String>, packageName: String): VpnService.Builder {
        if (other.isNotEmpty()) throw UnsupportedOperationException("allowed and disallowed applications mixed")
        app.packageManager.getApplicationInfo(packageName, 0)
        return real.also { to += packageName }
    }

    /** Null while VPN consent is still needed, otherwise the tun stand-in. */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(app) != null) return null
        last = this
        tunFile = File.createTempFile("tun", null, app.cacheDir)
        return ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        var last: ShadowVpnBuilder? = null
    }
}
