/*
 * Prefetches one chunk by name through P2PService.requestChunk, logging its size on a hit and
 * ignoring misses and errors.
 */
package com.obdaren.app.p2p

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class PrefetchFromSeqTask(
    private val name: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val data = P2PService.requestChunk(name)
            if (data != null) Log.i(P2PService.TAG, "prefetch hit $name (${data.size})")
        } catch (_: Throwable) {
        } finally {
            // This runs in finally, so a failed fetch still frees the name for a later prefetch.
            P2PService.prefetchingSeqs.remove(name)
        }
    }
}
