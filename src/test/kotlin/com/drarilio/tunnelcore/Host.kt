package com.drarilio.tunnelcore

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

/** The host's part in the tests: the phone's cellular network and the system delivering the
 *  intents that the app starts its services with. */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    var netId = 100
    var service: ServiceController<ExitService>? = null
    private var startId = 0
    /**
     * The key is a callback with a netId, so each callback hears onAvailable once per network.
     * waitFor calls cellularUp() every 100 ms without repeating it.
     */
    private val told = HashSet<Pair<ConnectivityManager.NetworkCallback, Int>>()

    /** Brings cellular up: each registered network callback hears onAvailable of network [netId]. */
    fun cellularUp() {
        val net = ShadowNetwork.newInstance(netId)
        // A failure reading the callbacks counts as none registered.
        runCatching { shadowOf(cm).networkCallbacks.toList() }.getOrDefault(emptyList())
            .filter { told.add(it to netId) }.forEach { it.onAvailable(net) }
    }

    /** Delivers the service intents the app has sent, creating the service when none runs. */
    fun deliver() {
        ShadowLooper.idleMainLooper()
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            // Intents for other services are taken off the queue and dropped.
            if (intent.component?.className != ExitService::class.java.name) continue
            // A service that stopped itself is destroyed and a new one is created, as the system
            // would after stopSelf. A live service gets the intent with the next start id.
            val live = service?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
            if (live == null) service?.destroy()
            service = (live?.withIntent(intent) ?: Robolectric.buildService(ExitService::class.java, intent).create())
                .startCommand(0, ++startId)
        }
    }

    /** Waits up to [seconds] for [cond], playing the host's part meanwhile. */
    fun waitFor(what: String, seconds: Int = 30, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            deliver()
            cellularUp()
            if (cond()) return
            Thread.sleep(100)
        }
        // The condition is checked once more, so a timeout fails with the name of what was
        // awaited.
        assertTrue("timed out waiting for $what", cond())
    }

    fun notificationText(id: Int = 1): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    fun metrics(): String = File(app.filesDir, "soak_metrics.csv").takeIf { it.exists() }?.readText() ?: ""

    fun broadcasts(): List<String> = shadowOf(app).broadcastIntents.mapNotNull { it.action }

    fun prefs() = app.getSharedPreferences(ExitService.PREFS, Context.MODE_PRIVATE)

    fun shutdown() {
        service?.destroy()
        service = null
    }
}
