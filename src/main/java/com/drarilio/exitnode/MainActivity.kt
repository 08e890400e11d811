package com.drarilio.exitnode

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.drarilio.tunnelcore.DevicePoller
import com.drarilio.tunnelcore.ExitService
import com.drarilio.tunnelcore.SettingsSync
import kotlin.concurrent.thread

/**
 * The launcher screen: pairs the phone with the dashboard's PIN, starts the tunnel, and once paired
 * starts and stops the proxy.
 */
class MainActivity : Activity() {

    private lateinit var statusTitle: TextView
    private lateinit var statusSub: TextView
    private lateinit var pin: EditText
    private lateinit var pair: Button
    private lateinit var proxy: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp in pixels, e.g. 32 px at density 2.0.
        val pad = (16 * resources.displayMetrics.density).toInt()
        statusTitle = TextView(this).apply { textSize = 20f }
        statusSub = TextView(this)
        pin = EditText(this).apply {
            hint = getString(R.string.main_pin_hint)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        pair = Button(this).apply {
            text = getString(R.string.main_pair_button)
            setOnClickListener { onPair() }
        }
        proxy = Button(this).apply { setOnClickListener { onToggleProxy() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(this@MainActivity).apply {
                text = getString(R.string.main_pair_title)
                textSize = 24f
            })
            addView(statusTitle)
            addView(statusSub)
            addView(pin)
            addView(pair)
            addView(proxy)
        })
        render()
    }

    /** The status and the proxy button for the current pairing and serving state. */
    private fun render() {
        val serving = ExitService.servingEnabled(this)
        // Paired means frpc.toml exists; onPairResult writes it only for a successful reply
        // carrying a TOML.
        val paired = ExitService.configFile(this).exists()
        when {
            !paired -> showStatus(R.string.main_status_not_paired_title, getString(R.string.main_status_not_paired_sub))
            serving -> showStatus(R.string.main_status_connected_title, getString(R.string.main_status_connected_sub))
            else -> showStatus(R.string.main_status_stopped_title, getString(R.string.main_status_stopped_sub_linked))
        }
        // The proxy toggle only makes sense once paired, so it is hidden until then.
        proxy.visibility = if (paired) View.VISIBLE else View.GONE
        proxy.text = getString(if (serving) R.string.main_btn_stop_proxy else R.string.main_btn_start_proxy)
    }

    private fun showStatus(title: Int, sub: String) {
        statusTitle.text = getString(title)
        statusSub.text = sub
    }

    private fun onPair() {
        val code = pin.text.toString().trim()
        if (code.isEmpty()) {
            pin.error = getString(R.string.main_error_enter_pin)
            return
        }
        // Stays disabled until onPairResult, so a second tap cannot start a second pairing thread.
        pair.isEnabled = false
        showStatus(R.string.main_status_pairing_title, getString(R.string.main_status_pairing_sub))
        // The pairing thread holds the application context rather than the activity.
        val app = applicationContext
        // Pairing does network I/O, so it runs off the main thread and hands its result back
        // through runOnUiThread.
        thread(name = "pairing") {
            val id = HardwareId.read(app)
            // Build.MODEL falls back to "Android" when null.
            val result = Pairing.pairOverCellular(app, code, Build.MODEL ?: "Android", id.value, id.type)
            runOnUiThread { onPairResult(result) }
        }
    }

    private fun onPairResult(result: Pairing.Result) {
        pair.isEnabled = true
        val toml = result.frpcToml
        // A reply without a TOML fails even when ok is true; the error text falls back to the
        // generic pairing error.
        if (!result.ok || toml == null) {
            showStatus(R.string.main_status_pairing_failed_title,
                getString(R.string.main_status_pairing_failed_sub, result.error ?: getString(R.string.pairing_error)))
            return
        }
        // The config file is written first, because render reads it as the paired flag. The
        // credentials are saved before the service starts, so the poller finds them; apply()
        // updates the in-memory prefs at once.
        ExitService.configFile(this).writeText(toml)
        getSharedPreferences(ExitService.PREFS, MODE_PRIVATE).edit()
            .putString(DevicePoller.KEY_PHONE_ID, result.phoneId)
            .putString(DevicePoller.KEY_DEVICE_TOKEN, result.deviceToken)
            .putString(DevicePoller.KEY_API_BASE, result.apiBase)
            .apply()
        ExitService.start(this, toml)
        render()
    }

    /** Starts or stops the proxy, and queues the change for the backend. */
    private fun onToggleProxy() {
        // Flips the current stored state rather than the button label.
        val on = !ExitService.servingEnabled(this)
        ExitService.setServing(this, on)
        // Queued so the backend learns of the local change; until it is sent, the poller keeps it
        // over the server's value.
        SettingsSync.queuePush(this, DevicePoller.SERVING, on)
        render()
    }
}
