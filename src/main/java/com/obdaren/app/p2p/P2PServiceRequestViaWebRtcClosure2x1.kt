package com.obdaren.app.p2p

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class P2PServiceRequestViaWebRtcClosure2x1(
    private val chunkId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(3000L)
        val pending = P2PService.pendingRequests.remove(chunkId)
        if (pending != null) {
            Log.i("P2P", "TIMEOUT $chunkId after 3000ms")
            P2PService.resume(pending, null)
        }
    }
}
