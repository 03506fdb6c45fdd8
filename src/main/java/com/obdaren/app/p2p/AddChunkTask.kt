package com.obdaren.app.p2p

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class AddChunkTask(
    private val fromOrigin: Boolean,
    private val data: ByteArray,
    private val chunkId: String,
    private val key: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every change to chunkCache and cacheSize happens under cacheLock, so cacheSize always
        // equals the sum of the cached arrays.
        P2PService.cacheLock.withLock {
            // A cached key keeps its old bytes and size. Only its position changes.
            if (P2PService.chunkCache.containsKey(key)) {
                // Reinsere para mover a entrada para o fim (mais recente).
                P2PService.chunkCache.remove(key)?.let { P2PService.chunkCache[key] = it }
            } else {
                // Limite de 200 MB: descarta as entradas mais antigas primeiro.
                while (P2PService.cacheSize + data.size > P2PService.MAX_CACHE_SIZE && P2PService.chunkCache.isNotEmpty()) {
                    val eldest = P2PService.chunkCache.entries.iterator().next()
                    P2PService.cacheSize -= eldest.value.size
                    P2PService.chunkCache.remove(eldest.key)
                }
                P2PService.chunkCache[key] = data
                P2PService.cacheSize += data.size
            }
        }
        // Origin bytes are counted even when the key was already cached.
        if (fromOrigin) {
            P2PService.originBytes.addAndGet(data.size.toLong())
            P2PService.notifyStats()
        }
        // Agenda o report de que este peer tem o chunk.
        P2PService.chunksToReport.add(chunkId)
        P2PService.scheduleChunkReport()
    }
}
