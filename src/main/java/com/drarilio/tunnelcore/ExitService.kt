package com.drarilio.tunnelcore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Exit service that runs the DevicePoller over the cellular network.
/**
 * Foreground service that runs the frpc [FrpTunnel] exit tunnel and its status notification.
 *
 * It is driven by start/stop/rotate intents and a [WatchdogWorker]. The frpc config arrives as a
 * TOML extra on start; without one, [onStartCommand] re-reads the last TOML from [configFile] so
 * [WatchdogWorker] can revive the tunnel after process death.
 *
 * While the `serving_enabled` toggle is off the tunnel stays down and only the poller runs.
 *
 * All tunnel (re)starts route through [startSupervise], the single loop that issues `tunnel.start`,
 * so there is exactly one start path and at most one live frpc at any time. [startSupervise]
 * retries a failed start with a capped exponential backoff and jitter and watches frpc while it runs.
 */
class ExitService : Service() {
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + supervisorJob)

    private lateinit var tunnel: FrpTunnel
    private val metrics by lazy { Metrics(this) }

    // Cellular poller and its job, kept outside the rotation/supervise cycle so a rotation doesn't
    // cancel it. The poller lives until the service is stopped for good.
    private var pollerCellular: CellularNetwork? = null
    @Volatile private var pollerJob: Job? = null

    // Rotation / app-restart job: stops frpc and re-dials it.
    @Volatile private var rotateJob: Job? = null

    // The single start path — owns frpc for the tunnel's lifetime; stopped by cancelling this job.
    @Volatile private var superviseJob: Job? = null

    // Current frpc config — fed to the supervisor on start and reused by a rotation re-dial.
    @Volatile private var currentToml: String? = null

    // Whether the tunnel should currently be up — true after a start/rotate/resume, false after a
    // stop/pause/destroy. Gates the supervisor so it never dials a stopped tunnel.
    @Volatile private var tunnelDesiredUp = false

    // Last default network reported by the network callback.
    private var lastDefaultNet: Network? = null
    // Throttle so a flapping connectivity signal can't churn frpc.
    private var lastRedialAtMs = 0L

    // The default-network callback, registered once in onCreate and unregistered only in onDestroy.
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    // Scheduled rotation timer and its next fire time (elapsedRealtime, 0 = not armed).
    @Volatile private var rotationTimerJob: Job? = null
    @Volatile private var nextRotateAtMs = 0L

    // Reboot and app-restart timers and their next fire times (elapsedRealtime, 0 = not armed).
    @Volatile private var maintenanceTimerJob: Job? = null
    @Volatile private var nextRebootAtMs = 0L
    @Volatile private var nextAppRestartAtMs = 0L

    // Kill-switch: set when the watchdog trips (no web-app contact for > KILL_AFTER_MS while serving)
    // so it only stops the tunnel once.
    @Volatile private var killTripped = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        tunnel = FrpTunnel(this)
        // Disable HTTP connection reuse.
        System.setProperty("http.keepAlive", "false")
        // Re-dial the tunnel when the default network changes.
        registerNetworkWatch()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action=${intent?.action}")

        if (intent?.action == ACTION_STOP) {
            stopTunnelAndSelf()
            return START_NOT_STICKY
        }

        if (intent?.action == ACTION_ROTATE) {
            startForegroundWithNotification(getString(R.string.core_notif_rotating_ip))
            // Honor the serving toggle: ignore a rotate while paused.
            if (!servingEnabled(this)) {
                Log.i(TAG, "rotate ignored — serving is paused")
                updateNotification(getString(R.string.core_notif_proxy_stopped))
                return START_STICKY
            }
            // The intent carries no config: fall back to the on-disk TOML if this process has none.
            if (currentToml == null) currentToml = readConfigFile()
            tunnelDesiredUp = true
            requestRotate()
            return START_STICKY
        }

        if (intent?.action == ACTION_SET_SERVING) {
            // Apply a new desired serving state.
            startForegroundWithNotification(getString(R.string.core_notif_applying_proxy_state))
            val on = intent.getBooleanExtra(EXTRA_SERVING, true)
            if (currentToml == null) currentToml = readConfigFile()
            // With no config there is nothing to resume or report against, so the service shuts
            // down entirely.
            val toml = currentToml ?: run {
                // No config to serve with — shut down.
                Log.w(TAG, "set_serving($on): no config; stopping")
                stopTunnelAndSelf()
                return START_NOT_STICKY
            }
            Log.i(TAG, "set_serving: $on")
            if (on) resumeServing(toml) else pauseServing()
            return START_STICKY
        }

        if (intent?.action == ACTION_PUSH_STATE) {
            // Restart a running poller so it pushes the current state now. If no poller is
            // running, fall through to a normal start.
            if (pollerJob?.isActive == true) {
                startPoller()
                return START_STICKY
            }
        }

        if (intent?.action == ACTION_SET_ROTATE_INTERVAL) {
            // The rotation interval changed (already persisted). Re-arm the timer off the new value;
            // <= 0 disarms it.
            val minutes = intent.getIntExtra(EXTRA_ROTATE_MINUTES, 0)
            Log.i(TAG, "rotation interval set to ${minutes}m")
            // Overwriting the next time lets a new interval count from now instead of the old
            // schedule; zero leaves the timer to disarm on its next pass.
            nextRotateAtMs = if (minutes > 0) SystemClock.elapsedRealtime() + minutes * 60_000L else 0L
            // Only re-armed while serving; while paused the value is kept until resume starts the
            // timers.
            if (tunnelDesiredUp) startRotationTimer()
            return START_STICKY
        }

        if (intent?.action == ACTION_SET_REBOOT_INTERVAL) {
            // The reboot interval changed (already persisted). Re-arm off the new value.
            val minutes = intent.getIntExtra(EXTRA_MINUTES, 0)
            Log.i(TAG, "reboot interval set to ${minutes}m")
            nextRebootAtMs = if (minutes > 0) SystemClock.elapsedRealtime() + minutes * 60_000L else 0L
            if (tunnelDesiredUp) startMaintenanceTimer()
            return START_STICKY
        }

        if (intent?.action == ACTION_SET_APP_RESTART_INTERVAL) {
            // The app-restart interval changed (already persisted). Re-arm off the new value.
            val minutes = intent.getIntExtra(EXTRA_MINUTES, 0)
            Log.i(TAG, "app-restart interval set to ${minutes}m")
            nextAppRestartAtMs = if (minutes > 0) SystemClock.elapsedRealtime() + minutes * 60_000L else 0L
            if (tunnelDesiredUp) startMaintenanceTimer()
            return START_STICKY
        }

        if (intent?.action == ACTION_RESTART_APP) {
            // Re-dial the tunnel (stop frpc, redial) while keeping this foreground service alive.
            // Honors the serving toggle like rotate.
            Log.i(TAG, "restart_app command")
            if (!servingEnabled(this)) {
                Log.i(TAG, "restart_app ignored — serving is paused")
                startPoller()
                return START_STICKY
            }
            if (currentToml == null) currentToml = readConfigFile()
            tunnelDesiredUp = true
            doRestartApp()
            return START_STICKY
        }

        if (intent?.action == ACTION_APPLY_DNS) {
            // The custom-DNS servers changed. The dnsServer is baked into frpc's config at dial
            // time, so re-dial the tunnel to apply it. Only if currently serving.
            if (tunnelDesiredUp) {
                Log.i(TAG, "custom DNS changed — re-dialing tunnel to apply")
                requestRotate(getString(R.string.core_notif_applying_dns))
            }
            return START_STICKY
        }

        startForegroundWithNotification(getString(R.string.core_notif_starting_tunnel))

        // The config is the intent extra on a fresh start, else the last on-disk TOML (process-death
        // revival). No config means nothing to run, so stop.
        val toml = intent?.getStringExtra(EXTRA_CONFIG_TOML) ?: readConfigFile()
        if (toml == null) {
            Log.e(TAG, "no frpc.toml (neither extra nor ${configFile(this)}); stopping")
            updateNotification(getString(R.string.core_notif_no_config_stopped))
            // stopSelf with START_NOT_STICKY stops the system from recreating a service that has
            // no config to run.
            stopSelf()
            return START_NOT_STICKY
        }
        currentToml = toml

        // Schedule the watchdog that revives the service after process death.
        WatchdogWorker.enqueue(this)

        if (servingEnabled(this)) {
            // Bring the tunnel up and arm rotation, maintenance and the kill-switch.
            tunnelDesiredUp = true // supervisor may dial now
            serviceStartedAtMs = System.currentTimeMillis()
            killTripped = false
            startSupervise(toml)
            startRotationTimer()
            startMaintenanceTimer()
            startGuard()
        } else {
            // Serving is OFF — never auto-dial.
            tunnelDesiredUp = false
            updateNotification(getString(R.string.core_notif_proxy_stopped))
        }
        // The poller runs either way so the current state keeps being reported.
        startPoller()

        return START_STICKY
    }

    /** Turn serving back on: start the tunnel with [toml] and re-arm all timers. The inverse of
     *  [pauseServing]. */
    @Synchronized
    private fun resumeServing(toml: String) {
        tunnelDesiredUp = true
        serviceStartedAtMs = System.currentTimeMillis()
        killTripped = false
        WatchdogWorker.enqueue(this)
        startSupervise(toml)
        startRotationTimer()
        startMaintenanceTimer()
        startGuard()
        startPoller()
    }

    /** Turn serving off: stop the tunnel and every rotation/maintenance/kill-switch timer, but keep
     *  the poller running so the off state still reaches the backend. Intervals are persisted, so
     *  the resume path re-reads them. */
    @Synchronized
    private fun pauseServing() {
        // Cleared first so a supervisor or rotation that is still starting sees the paused state
        // and does not dial.
        tunnelDesiredUp = false
        rotateJob?.cancel()
        superviseJob?.cancel()
        rotationTimerJob?.cancel()
        maintenanceTimerJob?.cancel()
        guardJob?.cancel()
        // Zero the schedule so the next resume re-arms from a full interval.
        nextRotateAtMs = 0L
        nextRebootAtMs = 0L
        nextAppRestartAtMs = 0L
        killTripped = false
        runCatching { tunnel.stop() }
        // Clear any leftover rotation alert.
        runCatching { getSystemService(NotificationManager::class.java)?.cancel(ALERT_NOTIF_ID) }
        startPoller() // keep reporting the off state to the backend
        updateNotification(getString(R.string.core_notif_proxy_stopped))
    }

    private fun readConfigFile(): String? =
        configFile(this).takeIf { it.exists() }?.readText()

    /** The start path — the one place that issues `tunnel.start`, and the one loop that owns frpc's
     *  whole lifetime. It dials only while [tunnelDesiredUp], watches frpc while it runs, and retries
     *  a failed start with capped exponential backoff + jitter. Synchronized so two callers can't
     *  both start a supervisor; a late call after a stop sees tunnelDesiredUp=false and no-ops. */
    @Synchronized
    private fun startSupervise(toml: String) {
        // Replacing the job cancels any earlier supervisor first, keeping at most one loop that
        // can call tunnel.start.
        superviseJob?.cancel()
        superviseJob = scope.launch {
            // Checked inside the coroutine, not before launch, so a stop that lands between the
            // call and the job starting still prevents the dial.
            if (!tunnelDesiredUp) {
                Log.i(TAG, "startSupervise: serving no longer desired — not dialing")
                return@launch
            }
            var backoff = BACKOFF_MIN_MS
            while (isActive) {
                val startedAt = System.currentTimeMillis()
                try {
                    tunnel.start(withDnsServer(toml))
                    // A pause or stop that cancelled this job during the dial may have stopped
                    // frpc before it came up: end it here, and report no connection.
                    if (!isActive) { runCatching { tunnel.stop() }; break }
                    updateNotification(getString(R.string.core_notif_connected))
                    metrics.record(Metrics.Event.CONNECTED)
                    // Held up: watch for frpc dying and fall through to the backoff → redial.
                    while (isActive && tunnel.running) delay(5_000)
                } catch (e: Exception) {
                    Log.e(TAG, "tunnel start/run failed: ${e.message}", e)
                    metrics.record(Metrics.Event.ERROR, e.message.orEmpty())
                }
                // A cancelled job lands here after the catch swallowed the cancellation, so this
                // check is what keeps a rotation, stop or destroy from falling through into a
                // backoff and a second dial.
                if (!isActive) break // stopped from elsewhere (rotation / stop / destroy) -> no redial
                val upFor = System.currentTimeMillis() - startedAt
                // A run of more than five minutes counts as healthy, so one later drop retries
                // from the minimum instead of the accumulated delay.
                if (superviseBackoffResets(upFor)) backoff = BACKOFF_MIN_MS // was healthy; backoff afresh
                // The watch loop also exits when frpc reports not running, so stop is called even
                // on that path to clear any leftover state before the retry.
                runCatching { tunnel.stop() } // make sure it's really down before retrying
                metrics.record(Metrics.Event.DISCONNECTED)
                // Jitter is drawn from 0..backoff/2 inclusive, so with backoff 2000 the wait is
                // 2000 to 3000 ms; superviseWaitMs then caps the sum at BACKOFF_MAX_MS.
                val wait = superviseWaitMs(backoff, Random.nextLong(0, backoff / 2 + 1))
                updateNotification(getString(R.string.core_notif_reconnecting_in, wait / 1000))
                Log.i(TAG, "backing off ${wait}ms before reconnect")
                delay(wait)
                // Doubling runs 2 s, 4 s, 8 s, 16 s, 32 s, then stays at 60 s until a long enough
                // healthy run resets it.
                backoff = superviseNextBackoffMs(backoff)
            }
        }
    }

    /**
     * Re-dial the tunnel: stop frpc, wait briefly, then start it again through [startSupervise].
     * [notice] labels the status notification.
     */
    @Synchronized
    fun requestRotate(notice: String = getString(R.string.core_notif_rotating_ip)) {
        // Without a config in memory or on disk there is nothing to dial, and the rotation is
        // dropped silently.
        val toml = currentToml ?: readConfigFile() ?: return
        // A newer rotate or restart replaces an older pending one, so only the latest re-dial
        // proceeds.
        rotateJob?.cancel()
        rotateJob = scope.launch {
            updateNotification(notice)
            // Cancel the running supervisor FIRST and WAIT for it to exit, so its dial can't race the
            // re-dial below (one tunnel at a time).
            superviseJob?.cancel()
            // Cancel alone only requests the stop; join waits until the old loop has left
            // tunnel.start or its watch delay, so the new supervisor below never overlaps it.
            superviseJob?.join()
            runCatching { tunnel.stop() }
            // Short pause before re-dialing.
            delay(1_500)
            startSupervise(toml)
            startPoller()
        }
    }

    /** Watch the default network. When it switches to a different network, re-dial frpc so it runs
     *  over the new one. */
    private fun registerNetworkWatch() {
        if (netCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                val prev = lastDefaultNet
                lastDefaultNet = net
                // The first callback only records the network; a re-dial happens only on a switch
                // between two known networks.
                if (prev != null && prev != net) onDefaultNetworkChanged("network changed")
            }
        }
        // Only keep cb if registration succeeded, so onDestroy never unregisters a callback that
        // was never registered.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onSuccess { netCallback = cb }
            .onFailure { Log.w(TAG, "registerDefaultNetworkCallback: ${it.message}") }
    }

    /** The default network changed — re-dial frpc over it. Only while serving, and throttled. */
    private fun onDefaultNetworkChanged(reason: String) {
        // Network changes while paused are ignored, so no dial happens against the serving toggle.
        if (!tunnelDesiredUp) return          // serving off — nothing to re-dial
        val now = System.currentTimeMillis()
        // At most one re-dial per 8 s, so rapid network flapping can't repeatedly cancel and
        // restart frpc.
        if (now - lastRedialAtMs < 8_000) return  // throttle flap churn
        lastRedialAtMs = now
        Log.i(TAG, "$reason — re-dialing tunnel over the new network")
        requestRotate(getString(R.string.core_notif_network_changed))
    }

    @Synchronized
    private fun startPoller() {
        // (Re)start the poller, reusing its CellularNetwork; it is created and started only if
        // there is none yet.
        val cell = pollerCellular ?: CellularNetwork(applicationContext).also {
            pollerCellular = it
            it.start()
        }
        // The job being replaced is handed to the new poller.
        pollerJob = startPoller(pollerJob, cell)
    }

    /** Launches a DevicePoller over [cell] once the [outgoing] poller has stopped; returns its job. */
    fun startPoller(outgoing: Job?, cell: CellularNetwork): Job {
        return scope.launch {
            // Let the previous poller stop before the new one starts.
            outgoing?.cancelAndJoin()
            // Each poller gets both callbacks; the second passes the negation of its boolean.
            val poller = DevicePoller(applicationContext, cell,
                { onRemoteRotate() },
                { warnRotationDegraded(!it) }
            )
            poller.runLoop()
        }
    }

    /**
     * Shows the "rotation unavailable" alert when [degraded] (and serving), otherwise clears it.
     */
    fun warnRotationDegraded(degraded: Boolean) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The alert is shown only while serving, so a paused tunnel never raises it.
        if (degraded && tunnelDesiredUp) {
            val launch = packageManager.getLaunchIntentForPackage(packageName)
            // Request code 1 keeps this PendingIntent distinct from the one in buildNotification,
            // which uses 0.
            val pi = PendingIntent.getActivity(this, 1, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val text = getString(R.string.core_alert_rotation_unavailable_text)
            val notif = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setContentTitle(getString(R.string.core_alert_rotation_unavailable_title))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentIntent(pi)
                .setCategory(Notification.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
            nm.notify(ALERT_NOTIF_ID, notif)
        } else {
            nm.cancel(ALERT_NOTIF_ID)
        }
    }

    /**
     * Scheduled rotation. Re-reads the persisted interval every cycle (floored to [MIN_ROTATE_MIN],
     * 0 = off), keeps an absolute next-fire time and wakes at least every 30 s so an interval change
     * takes effect promptly.
     */
    private fun startRotationTimer() {
        rotationTimerJob?.cancel()
        rotationTimerJob = scope.launch {
            while (isActive) {
                // Re-read each cycle so a value persisted by the app module applies without
                // restarting this loop.
                val intervalMin = flooredIntervalMinutes(mpxPrefs().getInt(KEY_INTERVAL_MIN, 0), MIN_ROTATE_MIN)
                if (intervalMin <= 0) {
                    nextRotateAtMs = 0L
                    // With rotation off the loop keeps running and rechecks the preference every
                    // 15 s.
                    delay(15_000)
                    continue
                }
                val intervalMs = intervalMin * 60_000L
                val now = SystemClock.elapsedRealtime()
                // Zero means unarmed; an interval set or a resume starts a full interval from now
                // rather than firing at once.
                if (nextRotateAtMs == 0L) nextRotateAtMs = now + intervalMs // arm off now

                if (now >= nextRotateAtMs) {
                    fireScheduledRotation()
                    // Skips every missed slot in whole steps, so a long sleep fires once rather
                    // than once per missed interval. Example: next 100 000, interval 120 000, now
                    // 400 000 gives 460 000.
                    nextRotateAtMs = advancePastNow(nextRotateAtMs, intervalMs, SystemClock.elapsedRealtime())
                }

                // Sleep to the next fire, bounded to [1s,30s].
                val wait = (nextRotateAtMs - SystemClock.elapsedRealtime()).coerceIn(1_000L, ROTATE_RECHECK_MAX_MS)
                delay(wait)
            }
        }
    }

    /** One scheduled rotation, only while serving and not kill-switched: stamp the time, then send
     *  the package-scoped [ACTION_ROTATE_NOW] broadcast so the app module runs its Airplane toggle. */
    private fun fireScheduledRotation() {
        // Called after the due check, so a paused or kill-switched tunnel still has its schedule
        // advanced but sends nothing.
        if (!tunnelDesiredUp || killTripped) return
        val now = System.currentTimeMillis()
        mpxPrefs().edit().putLong(KEY_LAST_ROTATE_MS, now).apply()
        Log.i(TAG, "scheduled rotation — broadcasting to app for Airplane toggle")
        runCatching { sendBroadcast(Intent(ACTION_ROTATE_NOW).setPackage(packageName)) }
    }

    /** Reboot and app-restart maintenance on independent timers. Each interval is re-read every
     *  cycle, floored to its minimum (0 = off) and run on its own absolute schedule. */
    private fun startMaintenanceTimer() {
        maintenanceTimerJob?.cancel()
        maintenanceTimerJob = scope.launch {
            while (isActive) {
                val now = SystemClock.elapsedRealtime()

                // --- Reboot cycle (floor MIN_REBOOT_MIN; 0 = off) ---
                val rbMin = flooredIntervalMinutes(mpxPrefs().getInt(KEY_REBOOT_MIN, 0), MIN_REBOOT_MIN)
                if (rbMin <= 0) nextRebootAtMs = 0L
                else {
                    val rbMs = rbMin * 60_000L
                    if (nextRebootAtMs == 0L) nextRebootAtMs = now + rbMs
                    if (now >= nextRebootAtMs) {
                        // The fire time advances even when not serving, so a missed reboot is
                        // skipped rather than fired on resume.
                        if (tunnelDesiredUp && !killTripped) {
                            // The service only signals; the app module performs the reboot.
                            Log.i(TAG, "scheduled reboot firing — relaying to app module")
                            requestReboot(applicationContext)
                        }
                        nextRebootAtMs = advancePastNow(nextRebootAtMs, rbMs, SystemClock.elapsedRealtime())
                    }
                }

                // --- App-restart cycle (floor MIN_APP_RESTART_MIN; 0 = off) ---
                val arMin = flooredIntervalMinutes(mpxPrefs().getInt(KEY_APP_RESTART_MIN, 0), MIN_APP_RESTART_MIN)
                if (arMin <= 0) nextAppRestartAtMs = 0L
                else {
                    val arMs = arMin * 60_000L
                    if (nextAppRestartAtMs == 0L) nextAppRestartAtMs = now + arMs
                    if (now >= nextAppRestartAtMs) {
                        if (tunnelDesiredUp && !killTripped) {
                            Log.i(TAG, "scheduled app restart firing")
                            doRestartApp()
                        }
                        nextAppRestartAtMs = advancePastNow(nextAppRestartAtMs, arMs, SystemClock.elapsedRealtime())
                    }
                }

                // Sleep to the earliest armed timer, bounded to [1s,30s]; 15 s when none is armed.
                val next = listOf(nextRebootAtMs, nextAppRestartAtMs).filter { it > 0L }.minOrNull()
                val wait = if (next == null) 15_000L
                           else (next - SystemClock.elapsedRealtime()).coerceIn(1_000L, 30_000L)
                delay(wait)
            }
        }
    }

    /**
     * Restart the tunnel: stop frpc and re-dial it through [startSupervise], keeping this foreground
     * service and the network callback alive.
     */
    @Synchronized
    private fun doRestartApp() {
        val toml = currentToml ?: readConfigFile() ?: return  // no config → nothing to re-dial
        rotateJob?.cancel()
        rotateJob = scope.launch {
            updateNotification(getString(R.string.core_notif_restarting_app))
            delay(1_500)
            // Cancel the running supervisor + WAIT for it to exit, so its dial can't race the redial —
            // the same one-tunnel-at-a-time rule a rotate follows.
            superviseJob?.cancel()
            // Same join as a rotation: without it the old supervisor could still be mid-dial when
            // startSupervise launches the next one.
            superviseJob?.join()
            runCatching { tunnel.stop() }
            delay(500)
            startSupervise(toml)
            startPoller()
        }
    }

    // When serving was last (re)started; the kill-switch counts from here if no web-app contact
    // has been recorded since.
    @Volatile private var serviceStartedAtMs = 0L

    // Kill-switch watchdog: every GUARD_CHECK_MS, check how long since the last web-app contact
    // (mpx.last_hb_ms). If > KILL_AFTER_MS while serving, stop the tunnel once; resume it when a
    // contact lands again. Gated on tunnelDesiredUp, so a paused tunnel is unaffected.
    @Volatile private var guardJob: Job? = null
    private fun startGuard() {
        guardJob?.cancel()
        guardJob = scope.launch {
            while (isActive) {
                // Delay first, so the first check happens a full GUARD_CHECK_MS after serving
                // starts.
                delay(GUARD_CHECK_MS)
                // Skipping while paused also leaves killTripped untouched; resume and pause both
                // reset it.
                if (!tunnelDesiredUp) continue                 // serving off — nothing to guard
                val lastHb = mpxPrefs().getLong(KEY_LAST_HB_MS, 0L)
                // Counting from the later of last contact and service start gives a freshly
                // started service a full KILL_AFTER_MS before it can trip, even with an old or
                // zero heartbeat.
                val stale = contactStale(System.currentTimeMillis(), lastHb, serviceStartedAtMs)
                // killTripped makes the stop happen once per outage; later checks during the same
                // silence do nothing.
                if (stale && !killTripped) {
                    killTripped = true
                    Log.w(TAG, "kill-switch: no web-app contact for >1h — stopping tunnel")
                    metrics.record(Metrics.Event.DISCONNECTED, "killswitch")
                    // Cancelling the supervisor instead of just stopping frpc prevents its watch
                    // loop from redialing straight after.
                    superviseJob?.cancel() // one-shot: no dial-to-failure loop
                    runCatching { tunnel.stop() }
                    updateNotification(getString(R.string.core_notif_killswitch_paused))
                } else if (!stale && killTripped) {
                    killTripped = false
                    Log.i(TAG, "kill-switch: web-app contact restored — resuming tunnel")
                    (currentToml ?: readConfigFile())?.let { startSupervise(it) }
                    updateNotification(getString(R.string.core_notif_reconnected))
                }
            }
        }
    }

    private fun mpxPrefs(): SharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE)

    /** The frpc TOML with the configured dnsServer merged in (top-level), replacing any existing. */
    @Throws(IOException::class)
    private fun withDnsServer(toml: String): String =
        mergeDnsServer(toml, mpxPrefs().getString(KEY_DNS, ""))

    /** The backend asked this device to rotate. The app module owns the Airplane toggle, so
     *  broadcast to it. Only while serving. */
    fun onRemoteRotate() {
        if (!tunnelDesiredUp) { Log.i(TAG, "remote rotate ignored — serving is paused"); return }
        Log.i(TAG, "remote rotate command — broadcasting to app for Airplane toggle")
        runCatching { sendBroadcast(Intent(ACTION_ROTATE_NOW).setPackage(packageName)) }
    }

    private fun stopTunnelAndSelf() {
        // Cleared before the cancels so any job still starting sees the stop and does not dial.
        tunnelDesiredUp = false // fully shut down; block any pending restart
        rotateJob?.cancel()
        superviseJob?.cancel()
        pollerJob?.cancel()
        rotationTimerJob?.cancel()
        maintenanceTimerJob?.cancel()
        guardJob?.cancel()
        nextRotateAtMs = 0L
        nextRebootAtMs = 0L
        nextAppRestartAtMs = 0L
        runCatching { tunnel.stop() }
        runCatching { pollerCellular?.stop() }
        pollerCellular = null
        // Cancelling the watchdog keeps it from reviving a service that was deliberately stopped.
        WatchdogWorker.cancel(this)
        // A full shutdown leaves no running tunnel, so drop any lingering rotation alert.
        runCatching { getSystemService(NotificationManager::class.java)?.cancel(ALERT_NOTIF_ID) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // Set before the cancels so a supervisor still starting cannot dial after destroy.
        tunnelDesiredUp = false // never redial after destroy
        // Only a callback that was actually registered is stored, so unregister is only attempted
        // for one that exists.
        netCallback?.let { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
        }
        netCallback = null
        superviseJob?.cancel()
        rotationTimerJob?.cancel()
        maintenanceTimerJob?.cancel()
        guardJob?.cancel()
        // Cancelling the scope parent ends every coroutine launched from it, including the poller
        // and rotation jobs.
        supervisorJob.cancel()
        runCatching { tunnel.stop() }
        runCatching { pollerCellular?.stop() }
        pollerCellular = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundWithNotification(text: String) {
        val notif = buildNotification(text)
        // The three-argument startForeground with a service type only exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.notify(NOTIF_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val pi = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.core_notif_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun createNotificationChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val chan = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.core_channel_tunnel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.core_channel_tunnel_desc)
        }
        nm.createNotificationChannel(chan)
        val alerts = NotificationChannel(
            ALERT_CHANNEL_ID,
            getString(R.string.core_channel_alerts_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = getString(R.string.core_channel_alerts_desc) }
        nm.createNotificationChannel(alerts)
    }

    companion object {
        private const val TAG = "ExitService"

        const val ACTION_START = "com.drarilio.tunnelcore.action.START"
        const val ACTION_STOP = "com.drarilio.tunnelcore.action.STOP"
        const val ACTION_ROTATE = "com.drarilio.tunnelcore.action.ROTATE"
        /** Ask the service to push its current state now (restarts a running poller). */
        const val ACTION_PUSH_STATE = "com.drarilio.tunnelcore.action.PUSH_STATE"
        /** A new rotation interval was set. Re-arms [rotationTimerJob] immediately.
         *  Extra: [EXTRA_ROTATE_MINUTES]. */
        const val ACTION_SET_ROTATE_INTERVAL = "com.drarilio.tunnelcore.action.SET_ROTATE_INTERVAL"

        const val EXTRA_CONFIG_TOML = "config_toml"

        // Broadcasts relayed to the app module, which owns the modem; the core only signals.
        // All are sent package-scoped.
        const val ACTION_ROTATE_NOW = "com.drarilio.tunnelcore.action.ROTATE_NOW"
        const val ACTION_RESTART_APP_NOW = "com.drarilio.tunnelcore.action.RESTART_APP_NOW"
        const val ACTION_REBOOT_NOW = "com.drarilio.tunnelcore.action.REBOOT_NOW"
        /** "Find my phone" request, relayed to the app module. */
        const val ACTION_FIND_PHONE = "com.drarilio.tunnelcore.action.FIND_PHONE"
        /** Restart the tunnel via [doRestartApp] while keeping this service and the network alive. */
        const val ACTION_RESTART_APP = "com.drarilio.tunnelcore.action.RESTART_APP"
        /** A new reboot interval was set (already persisted). Re-arms the reboot countdown
         *  immediately. Extra: [EXTRA_MINUTES]. */
        const val ACTION_SET_REBOOT_INTERVAL = "com.drarilio.tunnelcore.action.SET_REBOOT_INTERVAL"
        /** A new app-restart interval was set (already persisted). Re-arms the app-restart countdown
         *  immediately. Extra: [EXTRA_MINUTES]. */
        const val ACTION_SET_APP_RESTART_INTERVAL = "com.drarilio.tunnelcore.action.SET_APP_RESTART_INTERVAL"
        /** Set the serving state: turns the tunnel fully on or off. Extra: [EXTRA_SERVING] (Boolean). */
        const val ACTION_SET_SERVING = "com.drarilio.tunnelcore.action.SET_SERVING"
        /** The DNS servers changed: re-dial the tunnel, since dnsServer is baked into the frpc TOML at
         *  dial time. Only acts while serving. */
        const val ACTION_APPLY_DNS = "com.drarilio.tunnelcore.action.APPLY_DNS"
        const val EXTRA_ROTATE_MINUTES = "rotate_minutes"
        const val EXTRA_MINUTES = "minutes"
        const val EXTRA_SERVING = "serving"

        private const val CHANNEL_ID = "TunnelCoreExitChannel"
        private const val ALERT_CHANNEL_ID = "TunnelCoreAlertChannel"
        private const val NOTIF_ID = 1
        private const val ALERT_NOTIF_ID = 2

        /** Supervisor reconnect backoff bounds. */
        const val BACKOFF_MIN_MS = 2_000L
        const val BACKOFF_MAX_MS = 60_000L

        /** Floor for the scheduled-rotation interval, in minutes. */
        const val MIN_ROTATE_MIN = 2

        /** Upper bound on the rotation timer's sleep, so a changed next-fire time is seen within
         *  this window. */
        private const val ROTATE_RECHECK_MAX_MS = 30_000L

        /** Floors for the reboot and app-restart intervals, in minutes. Off (≤ 0) is never clamped up. */
        const val MIN_REBOOT_MIN = 15
        const val MIN_APP_RESTART_MIN = 5

        /** The user's DNS servers (comma-separated), persisted so a re-dial keeps them.
         *  Empty/absent = system default. */
        internal const val KEY_DNS = "dns_servers"

        /** Scheduled-rotation interval in MINUTES. 0 = no scheduled rotation. */
        internal const val KEY_INTERVAL_MIN = "rotate_interval_min"

        /** Epoch-ms of the last scheduled rotation. */
        private const val KEY_LAST_ROTATE_MS = "last_rotate_ms"

        /** The reboot interval in MINUTES (0 = off). */
        internal const val KEY_REBOOT_MIN = "reboot_interval_min"

        /** The app-restart interval in MINUTES (0 = off), floored to [MIN_APP_RESTART_MIN]. */
        internal const val KEY_APP_RESTART_MIN = "app_restart_interval_min"

        /** Preferences file shared with the app module. */
        internal const val PREFS = "mpx"
        private const val KEY_SERVING = "serving_enabled"

        /** Epoch-ms of the last web-app contact. The kill-switch reads it. */
        internal const val KEY_LAST_HB_MS = "last_hb_ms"

        /** How often the kill-switch watchdog checks for web-app silence. */
        private const val GUARD_CHECK_MS = 60_000L

        // Kill-switch budget: this long with no web-app contact → stop the tunnel.
        const val KILL_AFTER_MS = 60L * 60_000L

        /** The frpc config file persisted in the app's files dir. */
        fun configFile(context: Context): File = File(context.filesDir, "frpc.toml")

        /** Replaces any top-level `dnsServer` line in [toml] with the first non-blank entry of the
         *  comma-separated [dnsPref]. The value is reduced to digits and `.:abcdefABCDEF` so it can't
         *  break out of the TOML string. */
        @Throws(IOException::class)
        internal fun mergeDnsServer(toml: String, dnsPref: String?): String {
            val first = dnsPref?.split(",")?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }
            // Any line starting with dnsServer, even inside a table, is removed, so the merged
            // file never has two.
            var stripped = toml.lineSequence()
                .filterNot { it.trimStart().startsWith("dnsServer") }
                .joinToString("\n")
            if (first != null) {
                // Only digits, dots, colons and hex letters survive, so a quote or newline cannot
                // reach the TOML string.
                val sanitized = first.filter { it.isDigit() || it in ".:abcdefABCDEF" }
                // Prepended so the key sits at top level, ahead of any table header.
                stripped = "dnsServer = \"" + sanitized + "\"\n" + stripped
            }
            return stripped
        }

        /** Advances [nextAtMs] by whole [intervalMs] steps until it is past [nowMs]. */
        internal fun advancePastNow(nextAtMs: Long, intervalMs: Long, nowMs: Long): Long {
            var next = nextAtMs
            // do-while always adds at least one interval, so the result is strictly after nowMs
            // even when nextAtMs already equals it.
            do {
                next += intervalMs
            } while (next <= nowMs)
            return next
        }

        /** Positive intervals are floored to [floorMinutes]; ≤ 0 means off and returns 0. */
        internal fun flooredIntervalMinutes(minutes: Int, floorMinutes: Int): Int =
            if (minutes > 0) minutes.coerceAtLeast(floorMinutes) else 0

        /** True when more than [KILL_AFTER_MS] has passed since the later of the last contact and
         *  the service start. */
        internal fun contactStale(nowMs: Long, lastHbMs: Long, startedAtMs: Long): Boolean =
            nowMs - maxOf(lastHbMs, startedAtMs) > KILL_AFTER_MS

        internal fun superviseWaitMs(backoffMs: Long, jitterMs: Long): Long =
            (backoffMs + jitterMs).coerceAtMost(BACKOFF_MAX_MS)

        /**
         * Doubling is capped, so repeated failures never grow the backoff past BACKOFF_MAX_MS.
         */
        internal fun superviseNextBackoffMs(backoffMs: Long): Long =
            (2 * backoffMs).coerceAtMost(BACKOFF_MAX_MS)

        /** A tunnel that stayed up longer than 5 minutes resets the backoff. */
        internal fun superviseBackoffResets(upForMs: Long): Boolean = upForMs > 300_000L

        /** Whether serving is enabled (default on). */
        fun servingEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_SERVING, true)

        /** Persist the serving state and ask the service to act on it. */
        fun setServing(context: Context, on: Boolean) {
            // apply writes asynchronously; the service re-reads the flag only on later checks,
            // while the intent carries the value itself.
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_SERVING, on).apply()
            // Ask the (possibly just-started) service to act on the new state.
            runCatching {
                context.startForegroundService(
                    Intent(context, ExitService::class.java).setAction(ACTION_SET_SERVING).putExtra(EXTRA_SERVING, on),
                )
            }
        }

        /** Ask the service to push its state now instead of waiting out its poller cadence. */
        fun pushStateNow(context: Context) {
            runCatching {
                context.startService(Intent(context, ExitService::class.java).setAction(ACTION_PUSH_STATE))
            }
        }

        /** Persist the DNS servers and tell the service, so it re-dials with the new dnsServer. */
        fun setDnsServers(context: Context, servers: List<String>) {
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_DNS, servers.joinToString(",")).apply()
            runCatching {
                context.startService(Intent(context, ExitService::class.java).setAction(ACTION_APPLY_DNS))
            }
        }

        /** Persist the rotation interval and relay it to the service so the countdown reschedules now. */
        fun setRotationInterval(context: Context, minutes: Int) {
            // Floored to MIN_ROTATE_MIN; 0 = off (no scheduled rotation).
            val clamped = flooredIntervalMinutes(minutes, MIN_ROTATE_MIN)
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_INTERVAL_MIN, clamped).apply()
            runCatching {
                context.startService(
                    Intent(context, ExitService::class.java).setAction(ACTION_SET_ROTATE_INTERVAL)
                        .putExtra(EXTRA_ROTATE_MINUTES, clamped),
                )
            }
        }

        /** Persist the reboot interval and relay it so the countdown re-arms now. Floored to
         *  [MIN_REBOOT_MIN] except the off value (≤ 0), which stays off. */
        fun setRebootInterval(context: Context, minutes: Int) {
            val clamped = flooredIntervalMinutes(minutes, MIN_REBOOT_MIN)
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_REBOOT_MIN, clamped).apply()
            runCatching {
                context.startService(
                    Intent(context, ExitService::class.java).setAction(ACTION_SET_REBOOT_INTERVAL)
                        .putExtra(EXTRA_MINUTES, clamped),
                )
            }
        }

        /** Persist the app-restart interval and relay it so the countdown re-arms now. Floored to
         *  [MIN_APP_RESTART_MIN] except the off value (≤ 0), which stays off. */
        fun setAppRestartInterval(context: Context, minutes: Int) {
            val clamped = flooredIntervalMinutes(minutes, MIN_APP_RESTART_MIN)
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_APP_RESTART_MIN, clamped).apply()
            runCatching {
                context.startService(
                    Intent(context, ExitService::class.java).setAction(ACTION_SET_APP_RESTART_INTERVAL)
                        .putExtra(EXTRA_MINUTES, clamped),
                )
            }
        }

        /** Ask the app module to restart the app. */
        fun restartApp(context: Context) {
            runCatching {
                context.sendBroadcast(
                    Intent(ACTION_RESTART_APP_NOW)
                        .setPackage(context.packageName),
                )
            }
        }

        /** A reboot is due. The core can't reboot itself, so hand off to the app module. */
        fun requestReboot(context: Context) {
            runCatching {
                context.sendBroadcast(
                    Intent(ACTION_REBOOT_NOW)
                        .setPackage(context.packageName),
                )
            }
        }

        /** Forward a "find my phone" request to the app module. */
        fun findPhone(context: Context) {
            runCatching {
                context.sendBroadcast(
                    Intent(ACTION_FIND_PHONE).setPackage(context.packageName),
                )
            }
        }

        fun start(context: Context, configTOML: String? = null) {
            val i = Intent(context, ExitService::class.java).setAction(ACTION_START)
            if (configTOML != null) i.putExtra(EXTRA_CONFIG_TOML, configTOML)
            // startForegroundService obliges the service to call startForeground soon; every
            // non-early path in onStartCommand does so.
            context.startForegroundService(i)
        }

        fun stop(context: Context) {
            // Plain startService, so a stop delivered when the service isn't running never has to
            // enter the foreground.
            context.startService(Intent(context, ExitService::class.java).setAction(ACTION_STOP))
        }

        /**
         * Tell the service to rotate: it re-dials with the TOML it already holds.
         */
        fun rotate(context: Context) {
            context.startForegroundService(Intent(context, ExitService::class.java).setAction(ACTION_ROTATE))
        }
    }
}
