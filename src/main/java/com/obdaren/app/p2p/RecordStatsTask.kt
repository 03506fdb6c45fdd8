/*
 * Posts one chunk stat as JSON through P2PService.httpClient: peer, stream-qualified chunk id,
 * source and byte count. The response and any error are discarded.
 */
package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ═══════════════════════════════════════════════════════════
// Stats
// ═══════════════════════════════════════════════════════════

internal class RecordStatsTask(
    private val chunkId: String,
    private val source: String,
    private val bytes: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val payload = P2PService.gson.toJson(mapOf(
                "peer_id" to P2PService.peerId,
                "chunk" to "${P2PService.currentStreamId}:$chunkId",
                "source" to source,
                "bytes" to bytes
            ))
            val body = payload.toRequestBody(P2PService.JSON)
            val req = Request.Builder()
                .url("https://p2p-api.example/api/stats/record")
                .post(body)
                .build()
            // The blocking call's response is closed unread, which frees its connection, and its
            // status is ignored.
            P2PService.httpClient.newCall(req).execute().close()
        } catch (_: Throwable) { }
    }
}
