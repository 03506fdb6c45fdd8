package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope

// Reports known chunks to the API after a short delay
internal class ChunkReportTask : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The wait lets chunks added meanwhile go out in the same report.
        kotlinx.coroutines.delay(P2PService.CHUNK_REPORT_DEBOUNCE_MS)
        P2PService.reportChunksToAPI()
    }
}
