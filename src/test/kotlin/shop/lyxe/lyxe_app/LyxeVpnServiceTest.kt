/*
 * Drives LyxeVpnService under Robolectric, where ServiceHost plays Android's part by delivering
 * queued service intents and ShadowVpnBuilder records builder calls and hands out a plain file as
 * the tun. Each test begins with consent granted and ends by stopping, so every test leaves the
 * service down. The start helper folds success and failure into one value: the port as Long, or
 * the failure message as String. assertDown checks the teardown of every piece a start brings up.
 */
package shop.lyxe.lyxe_app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.*
import android.os.ParcelFileDescriptor
import host.ServiceHost
import host.ShadowVpnBuilder
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock
import org.robolectric.shadows.ShadowVpnService.setPrepareResult
import xraywrap.Xraywrap

@RunWith(RobolectricTestRunner::class)
class LyxeVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = """{"outbounds":[{"protocol":"freedom"}]}"""
    /**
     * Throws a NullPointerException when no service instance is live.
     */
    private val svc get() = LyxeVpnService.instance!!

    @Before
    fun consent() = setPrepareResult(null)

    /**
     * LyxeVpnService.stop only queues an intent, so it is delivered here, and the future must
     * already be complete with true right after that delivery.
     */
    @After
    fun stop() = assertTrue(LyxeVpnService.stop(app).also { ServiceHost.deliverStarted() }.getNow(false))

    /**
     * Results are the Long port or the exception message, so tests can compare either with a plain
     * equals.
     */
    private fun start(cfg: String = config, ttl: Long = 0, mode: Int = 0, pkgs: List<String> = emptyList()) =
        LyxeVpnService.start(app, cfg, ttl, mode, pkgs).also { ServiceHost.deliverStarted() }.handle { p, e -> p ?: e.message }.get()

    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    // A kill clears the companion's fields.
    private fun kill() = LyxeVpnService::class.java.getDeclaredField("pendingConfig").apply { isAccessible = true }.set(null, null)

    /**
     * Down means no tunnel, hev, held wake lock or port, no live child process such as v2ray, and
     * no descriptor of this process still pointing at the last tun file.
     */
    private fun assertDown() {
        assertFalse(LyxeVpnService.isUp() || TProxyService.TProxyIsRunning() || getLatestWakeLock()?.isHeld == true)
        assertEquals(0L, LyxeVpnService.currentPort)
        assertFalse(ProcessHandle.current().children().anyMatch { it.isAlive })
        // Before any establish there is no tun file to look for.
        val tun = ShadowVpnBuilder.last?.tunFile?.toPath() ?: return
        // Entries in /proc/self/fd can vanish or fail to resolve while being listed, so such
        // failures count as no match.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { runCatching { Files.readSymbolicLink(it.toPath()) == tun }.getOrDefault(false) })
    }

    @Test
    fun launchStartsOnlyWithConsentAndConfig() {
        setPrepareResult(Intent("consent"))
        // Without the config extra, onCreate returns before asking for consent.
        buildActivity(MainActivity::class.java).setup()
        val a = buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("config", config)).setup().get()
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(ask, RESULT_CANCELED, null)
        // A cancelled consent must not start the service.
        assertNull(shadowOf(app).nextStartedService)
        setPrepareResult(null)
        shadowOf(a).receiveResult(ask, RESULT_OK, null)
        ServiceHost.deliverStarted()
        assertEquals(LyxeVpnService.currentPort, a.started!!.get())
    }

    @Test
    fun startBringsUpCoreTunAndHev() {
        val port = start() as Long
        assertTrue(LyxeVpnService.isUp() && TProxyService.TProxyIsRunning() && getLatestWakeLock().isHeld)
        val yml = File(app.filesDir, "tunnel.yml").readText()
        // hev's config must carry the port and the SOCKS credentials, single-quoted.
        assertTrue("port: $port" in yml && "'${Xraywrap.socksUser()}'" in yml && "'${Xraywrap.socksPass()}'" in yml)
        assertEquals(listOf("198.18.0.1/32", "fc00::1/128", "0.0.0.0/0", "::/0"), ShadowVpnBuilder.last!!.run { addresses + routes })
        val open = shadowOf(shadowOf(svc).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        ShadowVpnBuilder.last!!.tunFile!!.appendBytes(ByteArray(100))
        for (i in 1..500) if (TProxyService.TProxyGetStats()!![1] < 100) Thread.sleep(10)
        assertArrayEquals(longArrayOf(1, 100, 0, 0), TProxyService.TProxyGetStats())
    }

    @Test
    fun splitModesAndRestartWhileUp() {
        install("com.a")
        // The package that is not installed must be skipped, because the shadow builder throws for
        // it; mode 1 fills the disallowed list.
        val first = start(ttl = 1000, mode = 1, pkgs = listOf("no.such", "com.a")) as Long
        assertEquals(listOf("com.a"), ShadowVpnBuilder.last!!.disallowed)
        val second = start(mode = 2, pkgs = listOf("com.a", "no.such"))
        // Mode 2 fills the allowed list, with the app's own package first.
        assertEquals(listOf(app.packageName, "com.a"), ShadowVpnBuilder.last!!.allowed)
        // A restart takes a new port and closes the old one.
        assertTrue(first != second && runCatching { Socket("127.0.0.1", first.toInt()) }.isFailure)
        // The first start's 1000 ms ttl must not end the session that replaced it.
        idleMainLooper(2000, MILLISECONDS)
        assertTrue(LyxeVpnService.isUp())
    }

    @Test
    fun failedStartsLeaveNothingRunning() {
        assertTrue((start("""{"outbounds":[{"protocol":"nope"}]}""") as String).endsWith("unknown config id: nope"))
        assertDown()
        setPrepareResult(Intent("consent"))
        assertEquals("нет VPN-разрешения", start())
        assertDown()
        setPrepareResult(null)
        // hev refuses to start while another session of it runs.
        val port = Xraywrap.start(config)
        val yml = File(app.filesDir, "other.yml")
        yml.writeText("port: $port\naddress: 127.0.0.1\nusername: '${Xraywrap.socksUser()}'\npassword: '${Xraywrap.socksPass()}'\n")
        ParcelFileDescriptor.open(yml, ParcelFileDescriptor.MODE_READ_ONLY).use {
            assertTrue(TProxyService.TProxyStartService(yml.path, it.fd))
            assertEquals("hev start failed", start())
        }
        assertDown()
        // The service stopped itself, so ServiceHost destroyed it.
        assertNull(LyxeVpnService.instance)
    }

    @Test
    fun stopTearsDownAndStopsTheService() {
        // Stopping when nothing runs must still complete with true.
        stop()
        start()
        stop()
        assertDown()
        assertNull(LyxeVpnService.instance)
    }

    @Test
    fun timedSessionEndsAfterTtlOrTaskRemovalAndIsNotPersisted() {
        start(ttl = 1000)
        // A timed session leaves no "vpn" file behind.
        assertFalse(File(app.filesDir, "vpn").exists())
        idleMainLooper(999, MILLISECONDS)
        assertTrue(LyxeVpnService.isUp())
        // The session ends at exactly 1000 ms, not at 999.
        idleMainLooper(1, MILLISECONDS)
        assertDown()
        start()
        // An untimed session outlives task removal; a timed one ends on it.
        svc.onTaskRemoved(null)
        assertTrue(LyxeVpnService.isUp())
        start(ttl = 60_000)
        svc.onTaskRemoved(null)
        assertDown()
    }

    @Test
    fun restartAfterKillComesUpFromPersistedConfigAndSplit() {
        kill()
        // A null intent stands for a restart after a kill; with no saved config, the service stops
        // itself.
        ServiceHost.deliver(null)
        assertNull(LyxeVpnService.instance)
        install("com.a")
        start(mode = 1, pkgs = listOf("com.a"))
        stop()
        kill()
        // Even after stop, the restart comes back from the saved config, with its split list.
        ServiceHost.deliver(null)
        assertTrue(LyxeVpnService.isUp())
        assertEquals(listOf("com.a"), ShadowVpnBuilder.last!!.disallowed)
        // A session restored from the saved config carries no ttl.
        idleMainLooper(1, DAYS)
        assertTrue(LyxeVpnService.isUp())
    }

    @Test
    fun revokeTimeoutAndProtect() {
        start()
        val first = shadowOf(svc).lastForegroundNotification
        // A timeout must post a fresh foreground notification.
        svc.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertNotSame(first, shadowOf(svc).lastForegroundNotification)
        assertFalse(svc.protect(0L))
        val stopped = LyxeVpnService.stop(app)
        // A pending stop completes on revoke, before its intent is delivered.
        svc.onRevoke()
        assertTrue(stopped.isDone)
        assertDown()
    }
}
