package com.drarilio.tunnelcore

import android.app.job.JobScheduler
import com.drarilio.standin.FrpServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchdogWorkerTest {

    @Test
    fun pendingWhileServingRevivesAfterProcessDeathAndIsCancelledByStop() = FrpServerStandIn().use { frps ->
        val host = Host()
        val jobs = host.app.getSystemService(JobScheduler::class.java)!!
        // The file must exist before the service dies; the revival has nothing else to read.
        ExitService.configFile(host.app).writeText(frps.toml())
        ExitService.start(host.app, frps.toml())
        host.waitFor("connected") { frps.connected == 1 }
        WatchdogWorker.enqueue(host.app)
        assertEquals(1, jobs.allPendingJobs.size)

        host.shutdown() // the process dies
        host.waitFor("tunnel gone") { frps.connected == 0 }
        // The scheduler firing the job is played by calling onStartJob directly, with no job
        // parameters.
        Robolectric.buildService(WatchdogWorker::class.java).create().get().onStartJob(null)
        host.waitFor("revived from frpc.toml") { frps.connected == 1 && frps.logins.get() == 2 }

        ExitService.stop(host.app)
        host.waitFor("stopped") { frps.connected == 0 }
        // Stopping the service must also cancel the pending watchdog job.
        assertEquals(0, jobs.allPendingJobs.size)
        host.shutdown()
    }
}
