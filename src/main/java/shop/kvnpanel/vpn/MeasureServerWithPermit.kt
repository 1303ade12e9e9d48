/*
 * Limits concurrent server measurements by holding a semaphore permit for each one.
 */
package shop.kvnpanel.vpn

import kotlinx.coroutines.sync.Semaphore

import shop.kvnpanel.vpn.data.Server

internal suspend fun measureServerWithPermit(semaphore: Semaphore, model: AppModel, server: Server) {
    semaphore.acquire()
    try {
        model.measureServer(server)
    } finally {
        // In finally, so a failed measurement still frees the permit.
        semaphore.release()
    }
}
