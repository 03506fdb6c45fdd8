package com.obdaren.app.p2p

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class P2PServiceLaunchPrefetchClosure(
    private val name: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val exist = P2PService.requestChunk(name)
            if (exist != null) {
                Log.i("P2P", "prefetch hit $name (${exist.size})")
            }
        } catch (e: Throwable) {
            // Falhas no prefetch são ignoradas.
        } finally {
            P2PService.prefetchingSeqs.remove(name)
        }
    }
}
