package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.Job

/** Waits for the sampling job, returning at once when there is none. */
internal suspend fun joinSampling(sampling: Job?) {
    // Joining never cancels the job; a cancelled caller stops waiting while it runs on.
    sampling?.join()
}
