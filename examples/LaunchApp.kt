// The README's start under Robolectric: it does the host's part alone (launch, consent, service delivery).
package shop.lyxe.lyxe_app

import android.app.Activity
import android.content.Intent
import host.ServiceHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The config is read from the file named by the "config" system property; File throws a
        // NullPointerException when the property is unset.
        val launch = Intent(app, MainActivity::class.java).putExtra("config", File(System.getProperty("config")).readText())
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        // A RESULT_OK runs onActivityResult, which calls LyxeVpnService.start, but the service
        // intent only runs once ServiceHost delivers it.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        ServiceHost.deliverStarted()
        activity.started!!.handle { _, e -> println(if (e != null) "start failed: ${e.message}" else "port ${LyxeVpnService.currentPort}, ${state()}") }
        val stopped = LyxeVpnService.stop(app)
        ServiceHost.deliverStarted()
        // getNow(false) prints false if the stop had not completed by the second delivery.
        println("stopped: ${stopped.getNow(false)}, ${state()}")
    }

    private fun state() = "tunnel ${if (LyxeVpnService.isUp()) "up" else "down"}, hev ${if (TProxyService.TProxyIsRunning()) "up" else "down"}"
}
