package shop.lyxe.lyxe_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import java.io.File
import java.util.concurrent.CompletableFuture
import xraywrap.SockProtector
import xraywrap.Xraywrap

/**
 * Owner of the VPN state: creates the tun fd,
 * configures routing and starts the hev forwarder.
 */
class LyxeVpnService : VpnService(), SockProtector {

    companion object {
        @Volatile
        var instance: LyxeVpnService? = null
            private set

        @Volatile
        private var startFuture: CompletableFuture<Long?>? = null

        @Volatile
        private var stopFuture: CompletableFuture<Boolean>? = null

        @Volatile
        private var pendingConfig: String? = null

        @Volatile
        private var pendingTtlMs: Long = 0

        // Split mode: 1 = listed apps bypass the tunnel, 2 = only listed apps use it.
        @Volatile
        private var pendingSplitMode: Int = 0

        @Volatile
        private var pendingSplitPkgs: List<String> = emptyList()

        // SOCKS5 forwarder port (0 when down).
        @Volatile
        var currentPort: Long = 0
            private set

        fun isUp(): Boolean = instance?.isUp() ?: false

        /**
         * The pending fields are written before the intent is sent because onStartCommand reads
         * them rather than the intent extras. The new future replaces any earlier one, which is
         * cancelled if still pending.
         */
        fun start(ctx: Context, config: String, ttlMs: Long = 0, splitMode: Int = 0, splitPkgs: List<String> = emptyList()): CompletableFuture<Long?> {
            val fut = CompletableFuture<Long?>()
            pendingConfig = config
            pendingTtlMs = ttlMs
            pendingSplitMode = splitMode
            pendingSplitPkgs = splitPkgs
            startFuture?.cancel(false)
            startFuture = fut
            // Persist bring-up parameters so a restart with a null intent can boot
            // from the file. Sessions with a TTL are not persisted and drop the earlier config.
            if (ttlMs <= 0) {
                try {
                    val d = File(ctx.filesDir, "vpn").apply { mkdirs() }
                    File(d, "last_config.json").writeText(config)
                    File(d, "split").writeText(splitMode.toString() + "\n" + splitPkgs.joinToString("\n"))
                } catch (_: Throwable) {
                }
            } else File(File(ctx.filesDir, "vpn"), "last_config.json").delete()
            ctx.startForegroundService(Intent(ctx, LyxeVpnService::class.java).setAction(ACTION_START))
            return fut
        }

        fun stop(ctx: Context): CompletableFuture<Boolean> {
            // A pending stop shares its future.
            val fut = stopFuture?.takeIf { !it.isDone } ?: CompletableFuture<Boolean>()
            stopFuture = fut
            ctx.startForegroundService(Intent(ctx, LyxeVpnService::class.java).setAction(ACTION_STOP))
            return fut
        }

        private const val ACTION_START = "shop.lyxe.lyxe_app.START"
        private const val ACTION_STOP = "shop.lyxe.lyxe_app.STOP"
        private const val CHANNEL_ID = "lyxe_vpn"
        private const val NOTIF_ID = 1
    }

    private var tun: ParcelFileDescriptor? = null
    private var ttlRunnable: Runnable? = null
    private val expiry = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null

    fun isUp(): Boolean = tun != null

    // Partial wake lock keeps the CPU on while the tunnel is up.
    private fun acquireWakeLock() {
        if (wakeLock == null) {
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lyxe:vpn-tunnel").apply {
                    // Without reference counting, a single release frees the lock however many
                    // times acquire ran. It has no timeout, so it is held until releaseWakeLock.
                    setReferenceCounted(false); acquire()
                }
            } catch (_: Throwable) {
            }
        }
    }

    private fun releaseWakeLock() {
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        wakeLock = null
    }

    // What brought up the session is on disk: JSON config + split (mode + packages).
    private fun readPersistedConfig(): String? =
        try { File(File(filesDir, "vpn"), "last_config.json").takeIf { it.exists() }?.readText() } catch (_: Throwable) { null }

    private fun persistedSplitMode(): Int =
        try {
            // The first line is the mode and the remaining non-blank lines are packages. A missing
            // or unparseable file gives mode 0, meaning no split.
            File(File(filesDir, "vpn"), "split").useLines { l -> l.firstOrNull()?.toIntOrNull() ?: 0 }
        } catch (_: Throwable) { 0 }

    private fun persistedSplitPkgs(): List<String> =
        try {
            File(File(filesDir, "vpn"), "split").useLines { l -> l.drop(1).filter { it.isNotBlank() }.toList() }
        } catch (_: Throwable) { emptyList() }

    override fun onCreate() {
        super.onCreate()
        instance = this
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every path, STOP included, because each command arrives through
        // startForegroundService.
        startForeground(NOTIF_ID, buildNotification())
        when (intent?.action) {
            null -> {
                // No action: restarted after a kill (START_STICKY);
                // bring up from the persisted config.
                handleRestartAfterKill()
            }
            ACTION_STOP -> handleStop()
            ACTION_START -> handleStart(pendingConfig, pendingTtlMs)
        }
        // START_STICKY is what produces the null-intent restart handled above.
        return START_STICKY
    }

    private fun handleRestartAfterKill() {
        // TTL is passed as 0, so a restarted session never expires.
        val cfg = pendingConfig ?: readPersistedConfig()
        if (cfg == null) { stopSelf(); return }
        try {
            handleStart(cfg, 0, persistedSplitMode(), persistedSplitPkgs())
        } catch (_: Throwable) {
            stopSelf()
        }
    }

    private fun handleStart(config: String?, ttlMs: Long) {
        handleStart(config, ttlMs, pendingSplitMode, pendingSplitPkgs)
    }

    private fun handleStart(config: String?, ttlMs: Long, splitMode: Int, splitPkgs: List<String>) {
        // Snapshot the future; any failure completes it exceptionally.
        val fut = startFuture
        try {
            if (config == null) {
                throw IllegalStateException("нет конфига")
            }
            // Re-START while up: drop the old tunnel and its pending expiry first.
            if (isUp()) { cancelExpiry(); cleanup() }

            // The protector is set before the core starts, so its outbound sockets can be excluded
            // from the tunnel instead of looping back into tun.
            Xraywrap.setProtector(this)
            val port = Xraywrap.start(config)
            currentPort = port

            // Credentials for the local SOCKS5 forwarder on 127.0.0.1.
            val user = Xraywrap.socksUser()
            val pass = Xraywrap.socksPass()
            // The core's port and credentials must be in this file before hev is started from it.
            val cfgFile = File(filesDir, "tunnel.yml").apply { writeText(yamlText(port, user, pass)) }

            val b = Builder()
                .setSession("Lyxe VPN")
                .setMtu(1500)
                .addAddress("198.18.0.1", 32)
                .addAddress("fc00::1", 128)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
            // Only one branch runs, so allowed and disallowed lists are never mixed. A package
            // that cannot be added is skipped without failing the start.
            when (splitMode) {
                // Listed apps bypass the tunnel.
                1 -> for (p in splitPkgs) {
                    try { b.addDisallowedApplication(p) } catch (_: Throwable) {}
                }
                // Only this app and the listed apps go through the tunnel.
                2 -> {
                    try { b.addAllowedApplication(packageName) } catch (_: Throwable) {}
                    for (p in splitPkgs) {
                        try { b.addAllowedApplication(p) } catch (_: Throwable) {}
                    }
                }
            }
            // establish returns null when the app has not been granted VPN preparation.
            val fd = b.establish() ?: throw IllegalStateException("нет VPN-разрешения")
            tun = fd

            // hev gets the raw fd number. Ownership stays with tun, which cleanup closes.
            if (!TProxyService.TProxyStartService(cfgFile.absolutePath, fd.fd)) {
                throw IllegalStateException("hev start failed")
            }
            acquireWakeLock()
            // The caller is completed before the expiry is armed. A TTL of 0 or less leaves the
            // session open until stop or revoke.
            fut?.complete(port)
            scheduleExpiry(ttlMs)
        } catch (t: Throwable) {
            // cleanup tolerates a partial start, such as the core started but no tun yet.
            cleanup()
            fut?.completeExceptionally(t)
            stopSelf()
        }
    }

    private fun handleStop() {
        cancelExpiry()
        cleanup()
        // This reports true even when nothing was up.
        stopFuture?.complete(true)
        stopSelf()
    }

    private fun scheduleExpiry(ttlMs: Long) {
        cancelExpiry()
        if (ttlMs <= 0) return
        // Expiry runs on the main looper, the same thread as onStartCommand.
        val r = Runnable { teardown() }
        ttlRunnable = r
        expiry.postDelayed(r, ttlMs)
    }

    private fun cancelExpiry() {
        ttlRunnable?.let { expiry.removeCallbacks(it) }
        ttlRunnable = null
    }

    private fun teardown() {
        cancelExpiry()
        cleanup()
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // A session with a TTL should not outlive task removal.
        if (ttlRunnable != null) teardown()
    }

    private fun cleanup() {
        releaseWakeLock()
        currentPort = 0
        // Each step swallows its own failure so later steps still run. hev stops before the core
        // it forwards to, and the tun fd is closed last.
        try { if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService() } catch (_: Throwable) {}
        try { Xraywrap.stop() } catch (_: Throwable) {}
        try { tun?.close() } catch (_: Throwable) {}
        tun = null
    }

    override fun onRevoke() {
        // VPN permission revoked.
        cancelExpiry()
        cleanup()
        stopFuture?.complete(true)
        stopSelf()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Foreground service timed out: post the foreground notification again.
        super.onTimeout(startId, fgsType)
        startForeground(NOTIF_ID, buildNotification())
    }

    override fun onDestroy() {
        cancelExpiry()
        cleanup()
        instance = null
        super.onDestroy()
    }

    // ---- SockProtector ----
    override fun protect(fd: Long): Boolean = super.protect(fd.toInt())

    // ---- helpers ----
    private fun yamlText(port: Long, user: String, pass: String): String = """
tunnel:
  name: tun0
  mtu: 1500
  ipv4: 198.18.0.1
  ipv6: 'fc00::1'
  icmp: 'off'
socks5:
  port: $port
  address: 127.0.0.1
  udp: 'udp'
  username: '$user'
  password: '$pass'
misc:
  log-level: warn
""".trimIndent()

    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Lyxe VPN", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Lyxe VPN")
            .setContentText("Соединение защищено")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }
}
