/*
 * Calls P2PService.prefetchAvailable every five seconds until the scope is cancelled; the first
 * call runs immediately, before any wait.
 */
package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class PrefetchLoop : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            P2PService.prefetchAvailable()
            delay(5_000L)
        }
    }
}
