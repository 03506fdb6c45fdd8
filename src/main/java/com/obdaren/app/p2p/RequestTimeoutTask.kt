/*
 * Fails a pending chunk request once CHUNK_REQUEST_TIMEOUT_MS has passed, resuming it with null.
 */
package com.obdaren.app.p2p

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class RequestTimeoutTask(
    private val chunkId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(P2PService.CHUNK_REQUEST_TIMEOUT_MS)
        // Acts only if the entry is still present, so a request already taken out of
        // pendingRequests is not resumed here.
        val pending = P2PService.pendingRequests.remove(chunkId)
        if (pending != null) {
            Log.i(P2PService.TAG, "TIMEOUT $chunkId after ${P2PService.CHUNK_REQUEST_TIMEOUT_MS}ms")
            P2PService.resume(pending, null)
        }
    }
}
