/*
 * Runs one AppUpdates.check per job start on an IO scope, then reports the job finished without a
 * reschedule. onStopJob cancels a check still running.
 */
package shop.kvnpanel.vpn.data

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

// The hourly job that AppUpdates.schedule sets up: one update check per run.
class UpdateJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            AppUpdates.check(applicationContext)
            jobFinished(params, false)
        }
        // true tells the scheduler that the work goes on after this returns and ends with
        // jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        scope.coroutineContext.cancelChildren()
        // true asks the scheduler to run a stopped job again later.
        return true
    }
}
