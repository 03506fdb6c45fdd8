/*
 * Hands one raw signaling message text to the service's handler as a coroutine task.
 */
package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope

internal class SignalingMessageTask(
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        P2PService.handleSignalingMessage(text)
    }
}
