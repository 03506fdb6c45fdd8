/*
 * Registers this peer before opening the signaling channel, as one suspending task.
 */
package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope

internal class ConnectTask : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        P2PService.registerPeer()
        P2PService.openSignaling()
    }
}
