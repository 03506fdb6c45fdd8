/*
 * Calls P2PService.heartbeat in a loop, waiting HEARTBEAT_INTERVAL_MS after each call, until the
 * scope is cancelled.
 */
package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class HeartbeatLoop : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            P2PService.heartbeat()
            delay(P2PService.HEARTBEAT_INTERVAL_MS)
        }
    }
}
