/*
 * Suspends until the model's current refresh job ends; returns at once when there is none.
 */
package shop.kvnpanel.vpn

private class AwaitRefreshJob(private val model: AppModel) {
    suspend operator fun invoke() {
        model.refreshJob?.join()
    }
}
