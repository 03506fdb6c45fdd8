package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope

// Reports known chunks to the API after a short delay
internal class P2PServiceScheduleChunkReportClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(5000L)
        P2PService.reportChunksToAPI()
    }
}
