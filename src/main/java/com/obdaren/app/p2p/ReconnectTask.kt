/*
 * Waits an exponential backoff, counts the attempt, re-registers the peer, reopens signaling and
 * rejoins the current stream if one is set.
 */
package com.obdaren.app.p2p

import android.util.Log
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope

// Reconnect — backoff exponencial (1s, 2s, 4s, ... até 30s)
internal class ReconnectTask : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The shift is capped at 5, so attempts 0 through 5 and beyond give 1s, 2s, 4s, 8s, 16s
        // and 32s, and min then clamps that last one to 30s.
        val delay = min(30000L, (1L shl min(P2PService.reconnectAttempts, 5)) * 1000L)
        Log.i(P2PService.TAG, "reconnect scheduled in ${delay}ms (attempt=${P2PService.reconnectAttempts + 1})")
        kotlinx.coroutines.delay(delay)
        P2PService.reconnectAttempts++
        try { P2PService.registerPeer() } catch (_: Throwable) {}
        P2PService.openSignaling()
        val sid = P2PService.currentStreamId
        if (sid.isNotBlank()) {
            kotlinx.coroutines.delay(500)
            P2PService.sendSignaling(mapOf("type" to "join", "stream_id" to sid))
        }
    }
}
