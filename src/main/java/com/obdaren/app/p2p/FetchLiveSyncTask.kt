/*
 * Polls a sync endpoint for a stream and turns its JSON reply into a LiveSync, with up to four
 * tries. Each try is a blocking HTTP call. A non-success code, a missing sequence number or zero
 * peers yields null and leads to another try. Any thrown error is only logged, and that also leads
 * to another try.
 */
package com.obdaren.app.p2p

import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.Request

internal class FetchLiveSyncTask(
    private val streamId: String,
) : suspend (CoroutineScope) -> P2PService.LiveSync? {
    override suspend fun invoke(scope: CoroutineScope): P2PService.LiveSync? {
        val url = "https://sync-host.example/api/chunks/sync/$streamId"
        val maxAttempts = 4
        for (attempt in 0 until maxAttempts) {
            Log.i(P2PService.TAG, "sync try#${attempt + 1} url=$url")
            try {
                val result = P2PService.httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    Log.i(P2PService.TAG, "sync try#${attempt + 1} code=${resp.code} body=${body.take(200)}")
                    if (!resp.isSuccessful) return@use null
                    val obj = P2PService.gson.fromJson(body, JsonObject::class.java)
                    // Sequence values arrive as strings such as "seq_42". The prefix is dropped
                    // and "42" is parsed to 42. A JSON null, an absent field or a non-numeric rest
                    // gives null.
                    val recommended = obj.get("recommended_seq")?.takeUnless { it.isJsonNull }?.asString
                        ?.removePrefix("seq_")?.toIntOrNull()
                    val latest = obj.get("latest_seq")?.takeUnless { it.isJsonNull }?.asString
                        ?.removePrefix("seq_")?.toIntOrNull()
                    val duration = obj.get("segment_duration_ms")?.asLong ?: 10_000L
                    val peers = obj.get("peers_count")?.asInt ?: 0
                    if (recommended != null && latest != null && peers != 0) {
                        P2PService.LiveSync(recommended, latest, duration, peers)
                    } else {
                        null
                    }
                }
                if (result != null) return result
            } catch (e: Throwable) {
                Log.w(P2PService.TAG, "sync try#${attempt + 1} exception: ${e.javaClass.simpleName}: ${e.message}")
            }
            // Waits 700 ms between tries but not after the last, so four failures spend about 2.1
            // s in delays.
            if (attempt < maxAttempts - 1) delay(700)
        }
        return null
    }
}
