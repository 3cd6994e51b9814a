// Stand-in for Android's part in started services, which Robolectric leaves undone: it delivers started
// intents to the live service, created on first use and destroyed once it stopped itself.
package host

import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import shop.lyxe.lyxe_app.LyxeVpnService

object ServiceHost {
    private var live: ServiceController<LyxeVpnService>? = null
    private var startId = 0

    /** Delivers each intent that the app passed to startForegroundService. */
    fun deliverStarted() {
        while (true) deliver(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return)
    }

    /** Delivers [intent] to the service; null stands for a restart after a kill (START_STICKY). */
    fun deliver(intent: Intent?) {
        reap()
        val c = live ?: Robolectric.buildService(LyxeVpnService::class.java).create().also { live = it }
        c.get().onStartCommand(intent, 0, ++startId)
        reap()
    }

    private fun reap() = live?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); live = null }
}
