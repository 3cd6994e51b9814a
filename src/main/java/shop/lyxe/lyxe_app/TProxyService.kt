/*
 * Binds native hev-socks5-tunnel calls to Kotlin; the VPN service starts it with a YAML path and
 * tun fd.
 */
package shop.lyxe.lyxe_app

/**
 * Minimal JNI wrapper for hev-socks5-tunnel.
 */
object TProxyService {
    /**
     * Runs once, on first access to this object, before any external call.
     */
    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    external fun TProxyStartService(configPath: String, fd: Int): Boolean
    external fun TProxyStopService(): Boolean
    external fun TProxyIsRunning(): Boolean
    external fun TProxyGetStats(): LongArray?
}
