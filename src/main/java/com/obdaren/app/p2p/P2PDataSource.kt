/*
 * Wraps a media3 DataSource so that a whole-segment request is served first from the local chunk
 * cache, then from peers if they answer within 400 ms, and otherwise from the upstream origin.
 * open() chooses the path and sets the per-request fields. read() either copies from the in-memory
 * buffer or passes upstream bytes through while capturing them. close() hands a fully captured
 * playlist or segment to P2PService and clears the state, so each instance must be driven open,
 * read, close for one request at a time.
 */
package com.obdaren.app.p2p

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * DataSource decorator que intercepta requests de segmentos HLS:
 *  1. Cache hit local -> retorna imediatamente.
 *  2. Miss -> tenta P2P (WebRTC) com 400ms de handicap.
 *  3. Se P2P retornou em <400ms, usa. Senão cai pra origem (upstream).
 *  4. Origem alimenta o cache para futuras requisições na rede.
 */
class P2PDataSource(
    private val upstream: DataSource
) : DataSource {

    companion object {
        /**
         * Deadline for the peer fetch; if P2P has not answered by then, withTimeoutOrNull yields
         * null and the request falls through to the origin.
         */
        private const val HANDICAP_MS = 400L
        private const val TAG = "P2PDataSource"
    }

    /**
     * Holds every byte read from upstream for the current request; it is reset in both open and
     * close so captures never mix across requests.
     */
    private val originCapture = ByteArrayOutputStream()
    /**
     * Chooses the read path: true passes reads to upstream, false copies from buffer.
     */
    private var usingUpstream = false
    private var buffer: ByteArray? = null
    private var bufferOffset = 0
    /**
     * Counts down as read copies from buffer; reaching 0 makes the next read report end of input.
     */
    private var bytesRemaining = 0L
    private var isPlaylist = false
    private var chunkName: String? = null
    private var dataSpec: DataSpec? = null

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(ds: DataSpec): Long {
        this.dataSpec = ds
        val path = ds.uri.path ?: ""
        val lastSegment = path.substringAfterLast('/')
        // For example, a path ending in /live/index.m3u8 is a playlist, so no chunk name is
        // extracted and only origin capture applies.
        isPlaylist = lastSegment.endsWith(".m3u8") || lastSegment.endsWith(".mpd")
        chunkName = if (!isPlaylist) extractChunkName(ds.uri) else null

        // Only requests for the whole resource (position 0, unset length) try cache or peers,
        // because buffered data is always served from its first byte; range requests go straight
        // to upstream.
        if (!isPlaylist && chunkName != null && ds.position == 0L && ds.length == C.LENGTH_UNSET.toLong()) {
            // 1) cache hit imediato
            P2PService.getCachedChunkBlocking(chunkName!!)?.let { cached ->
                Log.i(TAG, "cache hit ${chunkName} (${cached.size})")
                P2PService.addP2PBytes(cached.size.toLong())
                P2PService.recordStats(chunkName!!, "cache", cached.size)
                return serveBuffered(cached)
            }

            // 2) tenta P2P dentro do handicap de tempo
            if (P2PService.hasPeersOrCandidates()) {
                val name = chunkName!!
                // runBlocking holds the loader thread for at most the handicap; an exception from
                // requestChunk is turned into null, so it is treated like a timeout.
                val peerBytes: ByteArray? = runBlocking {
                    withTimeoutOrNull(HANDICAP_MS) {
                        try {
                            P2PService.requestChunk(name)
                        } catch (e: Throwable) { null }
                    }
                }
                if (peerBytes != null) {
                    Log.i(TAG, "P2P hit ${chunkName} (${peerBytes.size})")
                    P2PService.addP2PBytes(peerBytes.size.toLong())
                    P2PService.recordStats(chunkName!!, "webrtc", peerBytes.size)
                    return serveBuffered(peerBytes)
                }
            }
        }

        // 3) origem
        usingUpstream = true
        val opened = upstream.open(ds)
        // With position 0 and unset length the response counts as full; with position 1000 it is
        // partial, and nothing is captured or cached for it.
        val isFull = ds.position == 0L && (ds.length == C.LENGTH_UNSET.toLong() || opened == C.LENGTH_UNSET.toLong() || opened >= Int.MAX_VALUE)
        isPartialUpstream = !isFull
        originCapture.reset()
        return opened
    }

    /**
     * Returns the data size as the open length, so a 3000-byte chunk reports 3000.
     */
    private fun serveBuffered(data: ByteArray): Long {
        buffer = data
        bufferOffset = 0
        bytesRemaining = data.size.toLong()
        usingUpstream = false
        return bytesRemaining
    }

    private var isPartialUpstream = false

    override fun read(buf: ByteArray, offset: Int, length: Int): Int {
        if (!usingUpstream) {
            if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
            // For example, a request for 8192 bytes with 3000 remaining copies 3000, and the next
            // call returns end of input.
            val toRead = minOf(length.toLong(), bytesRemaining).toInt()
            System.arraycopy(buffer!!, bufferOffset, buf, offset, toRead)
            bufferOffset += toRead
            bytesRemaining -= toRead
            return toRead
        }
        val read = upstream.read(buf, offset, length)
        // Bytes are captured only when the response covers the whole resource and it was
        // recognized as a playlist or a named chunk.
        if (read != C.RESULT_END_OF_INPUT && !isPartialUpstream && (chunkName != null || isPlaylist)) {
            originCapture.write(buf, offset, read)
        }
        return read
    }

    override fun getUri(): Uri? = dataSpec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> {
        return if (usingUpstream) upstream.responseHeaders else emptyMap()
    }

    override fun close() {
        try {
            if (usingUpstream) {
                val name = chunkName
                // A playlist is decoded as UTF-8 text and registered; a named segment goes to the
                // cache instead, and an empty capture does neither.
                if (isPlaylist && !isPartialUpstream && originCapture.size() > 0) {
                    val data = originCapture.toByteArray()
                    val content = String(data, Charsets.UTF_8)
                    P2PService.registerPlaylist(content)
                } else if (name != null && !isPartialUpstream && originCapture.size() > 0) {
                    val data = originCapture.toByteArray()
                    P2PService.addChunk(name, data, fromOrigin = true)
                    P2PService.recordStats(name, "origin", data.size)
                    Log.i(TAG, "origin cached $name (${data.size})")
                    // Segment names starting with seq_ additionally trigger a prefetch based on
                    // that name.
                    if (name.startsWith("seq_")) {
                        P2PService.prefetchFromSeq(name)
                    }
                }
                // Upstream is closed only when it was opened; the buffered path has nothing to
                // close.
                upstream.close()
            }
        } catch (e: IOException) {
            Log.w(TAG, "close error", e)
        } finally {
            // Runs even if closing upstream throws IOException, so the next open starts with
            // cleared buffers.
            buffer = null
            originCapture.reset()
            chunkName = null
            isPlaylist = false
        }
    }

    /**
     * A null result disables the cache and peer paths for the request; paths containing /hls/ are
     * resolved through P2PService by their last segment.
     */
    private fun extractChunkName(uri: Uri): String? {
        val path = uri.path ?: return null
        val name = path.substringAfterLast('/')
        if (name.isEmpty()) return null
        // Apenas arquivos que parecem segmentos de vídeo/áudio
        if (path.contains("/hls/")) {
            // caminhos /hls/ trazem um token que o serviço mapeia para o nome do chunk
            return P2PService.chunkNameForToken(name)
        }
        if (name.endsWith(".ts") || name.endsWith(".m4s") || name.endsWith(".mp4") && (path.contains("/live/") || path.contains("/media/") || path.contains("/seg/"))) {
            return name
        }
        return null
    }

    /**
     * Each created source gets its own upstream from the wrapped factory, keeping per-request
     * state separate.
     */
    class Factory(private val upstreamFactory: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return P2PDataSource(upstreamFactory.createDataSource())
        }
    }
}
