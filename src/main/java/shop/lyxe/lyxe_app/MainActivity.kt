package shop.lyxe.lyxe_app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import java.util.concurrent.CompletableFuture

/**
 * Launcher: asks for VPN consent, then starts the VPN with the `config` extra it was launched with.
 */
class MainActivity : Activity() {

    // The start of the VPN, once consent was given.
    var started: CompletableFuture<Long?>? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getStringExtra("config") == null) return
        val consent = VpnService.prepare(this)
        if (consent == null) onActivityResult(0, RESULT_OK, null) else startActivityForResult(consent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val config = intent.getStringExtra("config")
        if (resultCode == RESULT_OK && config != null) started = LyxeVpnService.start(this, config)
    }
}
