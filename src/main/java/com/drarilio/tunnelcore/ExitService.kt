package com.drarilio.tunnelcore

import android.app.Service
import android.content.Intent
import android.os.IBinder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

// Exit service that runs the DevicePoller over the cellular network.
class ExitService : Service() {

    /**
     * This scope is never cancelled here, so launched pollers outlive onDestroy unless cancelled
     * through their Job.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    fun startPoller(o: Job?, c: CellularNetwork) {
        val s = this@ExitService

        scope.launch {
            // Let the previous poller stop before the new one starts.
            o?.cancelAndJoin()
            // Each poller gets both callbacks; the second passes the negation of its boolean.
            val poller = DevicePoller(applicationContext, c,
                { s.onRemoteRotate() },
                { s.warnRotationDegraded(!it) }
            )
            poller.runLoop()
        }
    }
}
