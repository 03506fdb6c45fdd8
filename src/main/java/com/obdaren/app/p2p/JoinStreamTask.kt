/*
 * Reports the switch from the previous stream to the new one, passing null when previous is blank,
 * then sends a heartbeat.
 */
package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope

internal class JoinStreamTask(
    private val previous: String,
    private val streamId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        P2PService.notifyStreamChange(previous.ifBlank { null }, streamId)
        P2PService.heartbeat()
    }
}
