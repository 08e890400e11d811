package com.drarilio.tunnelcore

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Periodic job that revives [ExitService] after process death: when it runs and the service is
 * not running, it starts the service with no TOML, so the service comes back from frpc.toml.
 */
class WatchdogWorker : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        if (!serviceRunning(this)) {
            Log.i(TAG, "ExitService not running — reviving it from ${ExitService.configFile(this)}")
            // Started without a TOML, the service reloads frpc.toml.
            ExitService.start(this)
        }
        // False: the work is done synchronously and nothing stays pending.
        return false
    }

    /**
     * False: a stopped run is not rescheduled; the next period comes anyway.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        private const val TAG = "WatchdogWorker"
        private const val JOB_ID = 0x7e57
        /**
         * 15 minutes, the shortest period JobScheduler allows.
         */
        private const val PERIOD_MS = 15 * 60_000L

        /**
         * Matched by class name; on newer Android this lists only the caller's own services, which
         * is enough here.
         */
        @Suppress("DEPRECATION") // still lists the caller's own services
        private fun serviceRunning(context: Context): Boolean =
            context.getSystemService(ActivityManager::class.java)?.getRunningServices(Int.MAX_VALUE)
                ?.any { it.service.className == ExitService::class.java.name } == true

        /** Schedules the periodic job once; repeated calls leave the pending one as it is. */
        fun enqueue(context: Context) {
            val js = context.getSystemService(JobScheduler::class.java) ?: return
            // A pending job is left as is, so repeated calls do not restart its period.
            if (js.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, WatchdogWorker::class.java))
                .setPeriodic(PERIOD_MS)
                .build()
            js.schedule(job)
        }

        fun cancel(context: Context) {
            context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        }
    }
}
