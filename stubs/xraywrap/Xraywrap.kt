// Stand-in for the proxy core's binding (outside code, not served by any registry): it hands the
// proxying on to Debian's v2ray program, run with the caller's config plus a local SOCKS5 inbound.
package xraywrap

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID

object Xraywrap {
    private var process: Process? = null
    private var user = ""
    private var pass = ""

    // v2ray runs in its own process here, so it never calls the protector: it is only kept.
    private var protector: SockProtector? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroyForcibly() })
    }

    fun setProtector(p: SockProtector) { protector = p }

    fun socksUser(): String = user

    fun socksPass(): String = pass

    /** Starts v2ray with [config] and returns its SOCKS5 port once that accepts. */
    @Synchronized
    fun start(config: String): Long {
        stop()
        val lo = InetAddress.getLoopbackAddress()
        val port = ServerSocket(0, 1, lo).use { it.localPort }
        user = UUID.randomUUID().toString()
        pass = UUID.randomUUID().toString()
        val dir = File(System.getProperty("java.io.tmpdir"), "xraywrap-" + ProcessHandle.current().pid()).apply { mkdirs() }
        val cfg = File(dir, "config.json").apply { writeText(config) }
        val socks = File(dir, "socks.json").apply {
            writeText("""{"inbounds":[{"listen":"127.0.0.1","port":$port,"protocol":"socks","settings":""" +
                """{"auth":"password","accounts":[{"user":"$user","pass":"$pass"}],"udp":true}}]}""")
        }
        val log = File(dir, "v2ray.log")
        val p = ProcessBuilder("v2ray", "-config", cfg.path, "-config", socks.path).redirectErrorStream(true).redirectOutput(log).start()
        process = p
        repeat(200) {
            if (!p.isAlive) {
                process = null
                val lines = log.readLines()
                error(lines.firstOrNull { "failed" in it } ?: lines.lastOrNull() ?: "v2ray exited")
            }
            if (runCatching { Socket(lo, port).close() }.isSuccess) return port.toLong()
            Thread.sleep(50)
        }
        stop()
        error("v2ray did not open port $port")
    }

    @Synchronized
    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }
}
