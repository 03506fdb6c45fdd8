/*
 * Shares media chunks of one live stream among devices. A signaling WebSocket finds other peers
 * and carries the offers, answers and ICE candidates that set up WebRTC data channels. Over those
 * channels, peers send text REQUEST and NOT_FOUND lines and binary CHUNK and FRAG fragments, and a
 * locate endpoint offers HTTP peer URLs as a fallback. Received chunks go into an access-ordered
 * cache that cacheLock guards, under the key "streamId:chunkId". A coroutine that asks a peer for
 * a chunk waits in pendingRequests until handleBinary or a NOT_FOUND reply resumes it. init must
 * run before peers appear, because createPeerConnection does nothing while factory is null.
 */
package com.obdaren.app.p2p

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obdaren.app.net.DohHttp
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Singleton P2P service — WebRTC mesh via signaling server + chunk HTTP pool.
 *
 * Flow:
 *   1. init(context) — create PeerConnectionFactory + local HTTP server
 *   2. connect() — start signaling
 *   3. joinStream(streamId) — signaling join + prefetch
 *   4. requestChunk(seqName) — check local cache → WebRTC DC → HTTP peer
 *   5. addChunk(seqName, data, fromOrigin) — store in cache
 *   6. disconnect()
 */
object P2PService {

    internal const val TAG = "P2P"
    /**
     * Base for every REST call below: register, heartbeat, stream-change, locate, report and
     * available.
     */
    private const val ORIGIN = "https://tracker.example"
    /**
     * Cache budget in bytes: 200 × 1024 × 1024 = 209,715,200.
     */
    internal const val MAX_CACHE_SIZE   = 200L * 1024 * 1024   // 200 MB
    internal const  val CHUNK_REPORT_DEBOUNCE_MS = 5_000L
    internal const  val HEARTBEAT_INTERVAL_MS    = 30_000L
    internal const  val HTTP_PEER_TIMEOUT_MS      = 2_000L
    internal const  val CHUNK_REQUEST_TIMEOUT_MS  = 3_000L
    /**
     * 64 × 1024 = 65,536 bytes per fragment. A 150,000-byte chunk therefore splits into 65,536 +
     * 65,536 + 18,928 bytes.
     */
    internal const val FRAGMENT_SIZE          = 64 * 1024      // 64 KB
    /**
     * 1 × 1024 × 1024 = 1,048,576 bytes.
     */
    internal const val MAX_SEND_BUFFER       = 1 * 1024 * 1024 // 1 MB

    // ─── Public types ─────────────────────────────────────────────

    data class LiveSync(
        val recommendedSeq: Int,
        val latestSeq: Int,
        val segmentDurationMs: Long,
        val peersCount: Int
    )

    // ─── Internal types ────────────────────────────────────────────

    internal class P2PPeer(val id: String) {
        /**
         * setupDataChannel is the only writer. The offering side sets this when it creates the
         * channel, and the answering side sets it when onDataChannel delivers the remote channel.
         */
        var dataChannel: DataChannel? = null
        /**
         * Stays null until the factory returns a connection. If the factory returns null, the peer
         * is removed from the map again.
         */
        var pc: PeerConnection? = null
        /**
         * Holds ICE candidates that arrive before the remote description is set. handleIce and the
         * two remote-description observers all lock this same list, so a candidate is either added
         * directly or queued and later drained, not lost between the two.
         */
        val pendingIce = mutableListOf<IceCandidate>()
        @Volatile var ready = false
        /**
         * Replaced as a whole by each chunks_available message. An empty set means the offer is
         * unknown, so requestChunk still asks this peer.
         */
        @Volatile var offeredChunks: Set<String> = emptySet()
        val sendMutex = Mutex()
        /** Chunks já enviadas (ou em envio) a este peer — evita duplo REQUEST. */
        val inflightOrRecentSends: MutableSet<String> =
            Collections.synchronizedSet(HashSet())
    }

    /**
     * Wraps the continuation of a suspended requestViaWebRtc. It is resumed through resume(),
     * which skips a continuation that is already completed.
     */
    internal class PendingRequest(val cont: CancellableContinuation<ByteArray?>)

    /**
     * Reassembly state for one "streamId:chunkName". The totals come only from the CHUNK header,
     * never from FRAG headers.
     */
    private class PendingFragments(
        val totalFragments: Int,
        val totalSize: Int
    ) {
        /**
         * Keyed by fragment index. A repeated index overwrites the earlier payload, so size counts
         * distinct indices only.
         */
        val fragments = ConcurrentHashMap<Int, ByteArray>()
    }

    // ─── State ────────────────────────────────────────────────────

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * One shared Gson instance for signaling, REST bodies and data-channel JSON.
     */
    internal val gson = Gson()
    /**
     * Client for the tracker REST API, with a 10 s budget for the whole call.
     */
    internal val httpClient: OkHttpClient = DohHttp.client.newBuilder()
        .callTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    /** Pedidos chunk→peer (timeouts curtos). */
    private val peerHttpClient: OkHttpClient = DohHttp.client.newBuilder()
        .callTimeout(HTTP_PEER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .connectTimeout(HTTP_PEER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(HTTP_PEER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()
    /**
     * A read timeout of 0 disables it, so an idle signaling socket is not dropped. The 20 s ping
     * keeps the connection alive and detects a dead one.
     */
    private val wsClient: OkHttpClient = DohHttp.client.newBuilder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Random for each process. It is compared as a string with other peers' ids to decide which
     * side sends the WebRTC offer.
     */
    val peerId: String = UUID.randomUUID().toString()

    /** IPv4 local (primeira interface não-loopback), enviado como `local_ip` no registo. */
    private var localIp: String = ""

    /**
     * Holds every peer with a connection, whether still negotiating or ready, keyed by the remote
     * peer id.
     */
    private val peers = ConcurrentHashMap<String, P2PPeer>()
    /**
     * Null while disconnected. sendSignaling then drops messages without error.
     */
    private var ws: WebSocket? = null

    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null

    /**
     * The third argument, true, selects access order. Each get moves the entry to the most-recent
     * end, so even reads change the map, which is why lookups go through cacheLock.
     */
    internal val chunkCache = LinkedHashMap<String, ByteArray>(64, 0.75f, true)
    /**
     * A coroutine Mutex, not a JVM lock. Blocking callers reach it through runBlocking.
     */
    internal val cacheLock  = Mutex()
    internal var cacheSize  = 0L

    /**
     * Keyed by chunkId alone, without the stream. A second request for the same chunkId replaces
     * the first entry, and that entry's continuation is then resumed by no reply.
     */
    internal val pendingRequests  = ConcurrentHashMap<String, PendingRequest>()
    /**
     * Keyed by "streamId:chunkName", the key built in handleBinary.
     */
    private val pendingFragments = ConcurrentHashMap<String, PendingFragments>()
    /**
     * A concurrent set filled elsewhere and drained by reportChunksToAPI.
     */
    internal val chunksToReport  = ConcurrentHashMap.newKeySet<String>()

    // HLS token → seq name mapping
    private val tokenToSeq = ConcurrentHashMap<String, String>()
    /**
     * The highest seq number seen in any playlist for the current stream. It is -1 until
     * registerPlaylist finds a segment, and launchPrefetch does nothing while it is -1.
     */
    @Volatile private var latestSeq  = -1

    // Seqs com prefetch já disparado (limpo em joinStream)
    internal val prefetchingSeqs = ConcurrentHashMap.newKeySet<String>()

    // ICE servers (defaults; substituídos pela mensagem 'config' do servidor)
    private var iceServers: List<PeerConnection.IceServer> = defaultIceServers()

    /**
     * Replaced by startHeartbeat each time signaling opens, and cancelled when signaling closes or
     * fails.
     */
    private var heartbeatJob: Job? = null
    private var reportJob: Job? = null
    /** Reconnect do WebSocket de sinalização. */
    private var reconnectJob: Job? = null
    /**
     * Cleared by disconnect before it closes the socket, so the onClosed that follows does not
     * schedule a reconnect.
     */
    @Volatile private var wantSignaling = false
    /** Tentativas de reconexão desde a última ligação bem-sucedida. */
    @Volatile internal var reconnectAttempts = 0
    /**
     * An empty value means no stream is joined. recordStats, reportChunksToAPI and
     * prefetchAvailable then do nothing, and cacheKey falls back to the bare chunk id.
     */
    @Volatile internal var currentStreamId = ""
    private val p2pBytes = AtomicLong(0)
    internal val originBytes = AtomicLong(0)

    /** Servidor HTTP local para servir chunks a outros dispositivos TV. */
    private var httpServer: P2PHttpServer? = null
    /**
     * Stays 0 if the local server failed to start. registerPeer then sends neither port nor
     * local_ip.
     */
    private var httpPort: Int = 0

    // Callbacks para a UI.
    var onPeerCountChange: ((Int) -> Unit)? = null
    /**
     * Called from background threads with the current p2p and origin byte totals.
     */
    var onStats: ((p2p: Long, origin: Long) -> Unit)? = null

    /**
     * Content type for every JSON POST body.
     */
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    // ─── Init ──

    fun init(context: Context) {
        // Returns early only when both the factory and the HTTP server exist. A later call after a
        // failed server start keeps the factory and tries the server again.
        if (factory != null && httpServer != null) return
        // WebRTC global initialization runs only while no factory exists yet, and uses the
        // application context so no Activity is retained.
        if (factory == null) PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions
                .builder(context.applicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        // The EGL context is created once and reused by both the encoder and decoder factories
        // below.
        if (eglBase == null) eglBase = EglBase.create()
        if (factory == null) factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
            .createPeerConnectionFactory()

        // Inicia o servidor HTTP local. Isso é OPCIONAL — se falhar,
        // a app continua a funcionar: outros peers não conseguem ir buscar
        // chunks a este dispositivo.
        try {
            // start() may throw, for example when no socket can be bound. The catch below then
            // leaves httpServer null and httpPort 0.
            val srv = P2PHttpServer().apply { start() }
            httpServer = srv
            // Reads the port actually bound, which is the value advertised in registerPeer.
            httpPort = srv.getActualPort()
            // The local address is looked up only when the server starts, since it is only sent
            // together with the port.
            localIp = discoverLocalIp()
            Log.i(TAG, "HTTP server http://$localIp:$httpPort")
        } catch (t: Throwable) {
            Log.w(TAG, "HTTP server failed to start", t)
        }
        Log.i(TAG, "Factory initialized, peerId=$peerId")
    }

    /** Primeiro IPv4 não-loopback das interfaces de rede, ou "" se não houver. */
    private fun discoverLocalIp(): String {
        // Collects every non-loopback IPv4 address across all interfaces and returns the first in
        // enumeration order. Any exception, including getNetworkInterfaces returning null, yields
        // "".
        return try {
            val candidates = ArrayList<InetAddress>()
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(iface.inetAddresses)) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        candidates += addr
                    }
                }
            }
            // A device with only IPv6 or loopback addresses gets "".
            candidates.firstOrNull()?.hostAddress ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Leitura síncrona da cache, sem coroutine.
     */
    fun getCachedChunkBlocking(chunkId: String, streamId: String = currentStreamId): ByteArray? {
        // Blocks the calling thread until cacheLock is free. It first tries "streamId:chunkId" and
        // then the bare chunkId, for entries stored while no stream was set. Any exception returns
        // null.
        return try {
            val key = cacheKey(streamId, chunkId)
            runBlocking { cacheLock.withLock { chunkCache[key] ?: chunkCache[chunkId] } }
        } catch (_: Throwable) { null }
    }

    /** Chave da cache: `streamId:chunkId`, ou só o chunk quando não há stream. */
    private fun cacheKey(streamId: String, chunkId: String): String =
        if (streamId.isNotBlank()) "$streamId:$chunkId" else chunkId

    // ─── Connect / Disconnect ─────────────────────────────────────

    fun connect() {
        // Sets the flag before the connect task starts, so a failure during the first attempt can
        // still schedule a reconnect.
        wantSignaling = true
        scope.launch(block = ConnectTask())
    }

    /**
     * Order matters. Clearing wantSignaling and cancelling the reconnect job first stops the
     * coming socket close from reopening signaling. Peers are closed before the socket, and the
     * HTTP server last.
     */
    fun disconnect() {
        wantSignaling = false
        reconnectJob?.cancel()
        reconnectJob = null
        stopHeartbeat()
        stopPrefetch()
        // Fecha todos os peers WebRTC antes de fechar o signaling
        for (id in peers.keys.toList()) removePeer(id)
        // 1000 is the WebSocket normal-closure code.
        ws?.close(1000, "bye")
        ws = null
        // httpServer is nulled, so a later init starts a new server while keeping the existing
        // factory.
        try { httpServer?.stop() } catch (_: Throwable) {}
        httpServer = null
    }

    /**
     * At most one reconnect job runs at a time, and none runs after disconnect has cleared
     * wantSignaling.
     */
    private fun scheduleReconnect() {
        if (!wantSignaling) return
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch(block = ReconnectTask())
    }

    // ─── Sync ao vivo ─────────────────────────────────────────────

    /**
     * Consulta o backend para o seq live recomendado.
     */
    suspend fun fetchLiveSync(streamId: String): LiveSync? =
        withContext(Dispatchers.IO, FetchLiveSyncTask(streamId))

    // ─── Stream lifecycle ─────────────────────────────────────────

    fun joinStream(streamId: String) {
        Log.i(TAG, "joinStream streamId=$streamId ws=${ws != null}")
        // The previous stream id is kept for the join task launched below.
        val oldStreamId = currentStreamId
        currentStreamId = streamId
        // The token map and latestSeq belong to the previous playlist and are reset before the new
        // one is registered.
        tokenToSeq.clear()
        latestSeq = -1
        prefetchingSeqs.clear()
        // Sent right away. If the socket is not open, sendSignaling drops the join.
        sendSignaling(mapOf("type" to "join", "stream_id" to streamId))
        scope.launch(block = JoinStreamTask(oldStreamId, streamId))
        // Restarts the prefetch loop, cancelling any loop from the previous stream.
        startPrefetch()
    }

    /**
     * currentStreamId is left unchanged, so cache keys and reports still use the old stream until
     * the next joinStream.
     */
    fun leaveStream() {
        stopPrefetch()
        sendSignaling(mapOf("type" to "leave", "stream_id" to currentStreamId))
    }

    // ─── Chunk API ────────────────────────────────────────────────


    fun hasChunk(chunkId: String): Boolean = chunkCache.containsKey(cacheKey(currentStreamId, chunkId))

    /**
     * Armazena o mapa token → seq a partir do conteúdo da playlist.
     * NÃO dispara prefetch — isso fica para prefetchFromSeq().
     */
    fun registerPlaylist(text: String) {
        // Worked example: "#EXT-X-MEDIA-SEQUENCE:100" followed by "a/x.ts" and "b/y.ts" maps x.ts
        // to seq_100 and y.ts to seq_101, and raises latestSeq to 101.
        val tokens = mutableListOf<String>()
        var startSeq = 0
        for (line in text.lineSequence()) {
            val ln = line.trim()
            when {
                // A missing or non-numeric value sets the start to 0.
                ln.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    startSeq = ln.substringAfter(':').trim().toIntOrNull() ?: 0
                // Other tags and blank lines are skipped. Only URI lines add tokens, keyed by
                // their last path segment.
                ln.startsWith("#") || ln.isBlank() -> Unit
                else -> tokens.add(ln.substringAfterLast('/'))
            }
        }
        // A playlist with no segments leaves the map and latestSeq untouched.
        if (tokens.isEmpty()) return
        tokens.forEachIndexed { i, tok ->
            tokenToSeq[tok] = "seq_${startSeq + i}"
        }
        // The first token has seq startSeq, so the last one has startSeq + size - 1.
        val maxSeq = startSeq + tokens.size - 1
        // latestSeq only grows within a stream. A playlist with a lower window does not lower it.
        if (maxSeq > latestSeq) latestSeq = maxSeq
    }

    /**
     * Dispara prefetch das 3 seqs seguintes a [currentSeqName], se houver peers.
     */
    fun prefetchFromSeq(currentSeqName: String) {
        // With no peers at all, nothing is prefetched.
        if (!hasPeersOrCandidates()) return
        // Names that are not "seq_<int>", such as unresolved tokens, are ignored.
        val cur = currentSeqName.removePrefix("seq_").toIntOrNull() ?: return
        // For "seq_41" this targets seq_42, seq_43 and seq_44.
        for (offset in 1..3) {
            val target = "seq_${cur + offset}"
            // prefetchingSeqs.add returns false for a seq already launched, so each seq is
            // prefetched at most once until joinStream clears the set.
            if (!chunkCache.containsKey(cacheKey(currentStreamId, target)) && prefetchingSeqs.add(target))
                scope.launch(block = PrefetchFromSeqTask(target))
        }
    }

    /** Resolve token → seq ("seq_NNN"), ou devolve o token se desconhecido. */
    fun chunkNameForToken(token: String): String = tokenToSeq[token] ?: token

    /** Dispara prefetch dos próximos 3 seqs após o último registado na playlist. */
    private fun launchPrefetch() {
        // Same shape as prefetchFromSeq, but it counts from latestSeq. With latestSeq 101 it
        // targets seq_102 to seq_104.
        if (!hasPeersOrCandidates()) return
        if (latestSeq < 0) return

        for (i in 1..3) {
            val target = "seq_${latestSeq + i}"
            if (!chunkCache.containsKey(cacheKey(currentStreamId, target)) && prefetchingSeqs.add(target))
                scope.launch(block = LaunchPrefetchTask(target))
        }
    }

    /** true se houver algum peer (pronto ou ainda em negociação). */
    fun hasPeersOrCandidates(): Boolean = peers.values.any { it.ready } || peers.isNotEmpty()

    /**
     * Adds to the P2P byte total and pushes both totals to onStats.
     */
    fun addP2PBytes(bytes: Long) { p2pBytes.addAndGet(bytes); notifyStats() }

    /** Lookup na cache com refresh LRU (versão suspend). */
    suspend fun getChunkFromCache(chunkId: String, streamId: String = currentStreamId): ByteArray? {
        // With streamId "s1" and chunkId "seq_5", it tries "s1:seq_5" and then "seq_5". A blank
        // streamId tries only "seq_5".
        cacheLock.withLock {
            val keys = if (streamId.isNotBlank()) listOf("$streamId:$chunkId", chunkId) else listOf(chunkId)
            for (key in keys) {
                val data = chunkCache[key] ?: continue
                // Re-inserting moves the entry to the most-recent end of the access order.
                chunkCache.remove(key); chunkCache[key] = data   // LRU refresh
                return data
            }
            return null
        }
    }

    // ─── Requesting chunks ────────────────────────────────────────

    /** Pedido completo: cache → peer WebRTC → peer HTTP. Devolve null se ninguém tiver. */
    suspend fun requestChunk(chunkId: String): ByteArray? {
        // 1. Local cache
        getChunkFromCache(chunkId)?.let { return it }

        // 2. WebRTC DataChannel
        for (peer in peers.values) {
            // Peers still negotiating, or with no channel, are skipped.
            if (!peer.ready || peer.dataChannel == null) continue
            val offered = peer.offeredChunks
            // A peer is asked only if it offered this chunk or has not sent an offer list.
            if (offered.isNotEmpty() && !offered.contains(chunkId)) continue
            try {
                // The first non-null reply wins. A null result or an exception moves on to the
                // next peer.
                requestViaWebRtc(peer, chunkId)?.let { return it }
            } catch (_: Throwable) { /* próximo peer */ }
        }

        // 3. HTTP direto a peers (timeouts curtos)
        locatePeerUrls(chunkId)?.forEach { url ->
            fetchHttp(url)?.also { bytes ->
                p2pBytes.addAndGet(bytes.size.toLong()); notifyStats(); return bytes
            }
        }

        // null means the cache, every WebRTC peer and every HTTP URL failed.
        return null
    }

    /** Armazena o chunk na cache (em background). */
    fun addChunk(chunkId: String, data: ByteArray, fromOrigin: Boolean) {
        // The key is computed now, so a stream switch before the task runs still stores the chunk
        // under the stream active at call time.
        val key = cacheKey(currentStreamId, chunkId)
        scope.launch(block = AddChunkTask(fromOrigin, data, chunkId, key))
    }

    // ─── Stats ────────────────────────────────────────────────────

    fun getStats(): Triple<Long, Long, Int> = Triple(p2pBytes.get(), originBytes.get(), readyPeers())

    // ─── API calls ────────────────────────────────────────────────

    internal fun registerPeer() {
        // execute() blocks, so callers must be off the main thread. Any failure is only logged.
        try {
            // Inclui port + local_ip quando o servidor HTTP local está ativo.
            val body = buildMap<String, Any> {
                put("peer_id", peerId)
                put("device_type", "android-tv")
                put("app_version", "1.0.0")
                // Port and address are sent only when the local server started.
                if (httpPort > 0) {
                    put("port", httpPort)
                    put("local_ip", localIp)
                }
            }
            val req = Request.Builder()
                .url("$ORIGIN/api/peers/register")
                .post(gson.toJson(body).toRequestBody(JSON))
                .build()
            // use closes the response even though only the status code is read.
            httpClient.newCall(req).execute().use {
                Log.i(TAG, "register peer: ${it.code} (port=$httpPort ip=${localIp})")
            }
        } catch (t: Throwable) { Log.w(TAG, "register failed", t) }
    }

    /**
     * Dropped when no stream is joined.
     */
    fun recordStats(chunkId: String, source: String, bytes: Int) {
        if (currentStreamId.isBlank()) return
        scope.launch(block = RecordStatsTask(chunkId, source, bytes))
    }

    /** POST /api/peers/heartbeat — mantém presença. */
    internal fun heartbeat() {
        // The watching_stream value is null when no stream is joined.
        try {
            val body = mapOf(
                "peer_id" to peerId,
                "watching_stream" to currentStreamId.ifBlank { null }
            )
            val req = Request.Builder()
                .url("$ORIGIN/api/peers/heartbeat")
                .post(gson.toJson(body).toRequestBody(JSON))
                .build()
            // The response is closed at once, since only delivery matters.
            httpClient.newCall(req).execute().close()
        } catch (t: Throwable) { Log.w(TAG, "heartbeat failed", t) }
    }

    /**
     * POST /api/peers/stream-change — avisa o servidor que o peer mudou de stream.
     */
    internal fun notifyStreamChange(oldStreamId: String?, newStreamId: String) {
        // old_stream_id is sent only when the old id is non-blank, which makes the first join send
        // just the new id.
        try {
            val body = buildMap<String, String?> {
                put("peer_id", peerId)
                put("new_stream_id", newStreamId)
                if (!oldStreamId.isNullOrBlank()) put("old_stream_id", oldStreamId)
            }
            val req = Request.Builder()
                .url("$ORIGIN/api/peers/stream-change")
                .post(gson.toJson(body).toRequestBody(JSON))
                .build()
            httpClient.newCall(req).execute().use { res ->
                Log.i(TAG, "stream-change $oldStreamId -> $newStreamId: ${res.code}")
            }
        } catch (t: Throwable) { Log.w(TAG, "stream-change failed", t) }
    }

    /**
     * GET /api/chunks/locate/:streamId/:chunkName → URLs HTTP de peers (ordem do servidor).
     * Devolve `null` se o chunk não estiver disponível ou em caso de erro.
     */
    private suspend fun locatePeerUrls(chunkId: String): List<String>? {
        // Blocks inside a suspend function. A non-2xx status returns null, a missing or false
        // "available" returns null, a missing "peers" array returns an empty list, and any
        // exception returns null.
        return try {
            val req = Request.Builder().url("$ORIGIN/api/chunks/locate/$currentStreamId/$chunkId").build()
            httpClient.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return null
                // A missing body becomes "{}", which has no "available" field and so yields null.
                val body = res.body?.string() ?: "{}"
                val json = gson.fromJson(body, JsonObject::class.java)
                if (!(json.get("available")?.asBoolean ?: false)) return null
                val peers = json.getAsJsonArray("peers") ?: return emptyList()
                peers.mapNotNull {
                    val p = it.asJsonObject
                    val pid = p.get("peer_id")?.asString
                    // This device's own entry is skipped, and entries without a url are dropped.
                    if (pid == peerId) null else p.get("url")?.asString
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "locate failed", t)
            null
        }
    }

    // ─── Chunk report ─────────────────────────────────────────────

    internal fun scheduleChunkReport() {
        // Cancelling the previous job on every call means a burst of calls leaves only the latest
        // task scheduled.
        reportJob?.cancel()
        reportJob = scope.launch(block = ChunkReportTask())
    }

    /**
     * Works on a snapshot of the set, which is then cleared. Nothing is sent while the set is
     * empty or no stream is joined.
     */
    internal fun reportChunksToAPI() {
        if (chunksToReport.isEmpty() || currentStreamId.isBlank()) return
        val chunks = chunksToReport.toList()
        chunksToReport.clear()
        try {
            val body = gson.toJson(mapOf(
                "peer_id" to peerId,
                "stream_id" to currentStreamId,
                "chunks" to chunks
            ))
            val req = Request.Builder()
                .url("$ORIGIN/api/chunks/report")
                .post(body.toRequestBody(JSON))
                .build()
            // One POST reports the whole batch for the current stream.
            httpClient.newCall(req).execute().use { Log.i(TAG, "reported ${chunks.size} chunks: ${it.code}") }
        } catch (t: Throwable) { Log.w(TAG, "report failed", t) }
    }

    // ─── HTTP peer fallback ───────────────────────────────────────

    private fun fetchHttp(url: String): ByteArray? {
        // Uses the short peer timeouts. A non-2xx status, a missing body or any exception returns
        // null, so requestChunk moves to the next URL.
        return try {
            val req = Request.Builder().url(url).build()
            peerHttpClient.newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        } catch (_: Throwable) { null }
    }

    // ─── Signaling ────────────────────────────────────────────────

    /**
     * Abre o WebSocket de sinalização.
     */
    internal fun openSignaling() {
        // The path ends with peerId, which tells the server who is connecting.
        val url = "wss://tracker.example/api/signaling/ws/$peerId"
        Log.i(TAG, "signaling connect $url")
        val req = Request.Builder().url(url).build()
        // Listener callbacks arrive on OkHttp threads, not on this scope.
        ws = wsClient.newWebSocket(req, SignalingListener())
    }
    
    internal class SignalingListener : WebSocketListener() {
        /**
         * A successful open resets the reconnect counter and restarts the heartbeat.
         */
        override fun onOpen(ws: WebSocket, response: Response) {
            Log.i(TAG, "signaling open")
            reconnectAttempts = 0
            startHeartbeat()
        }
        override fun onMessage(ws: WebSocket, text: String) {
            // Each message runs in its own coroutine on the IO dispatcher, so several messages can
            // be handled at the same time.
            scope.launch(block = SignalingMessageTask(text))
        }
        /**
         * A normal close and a failure get the same cleanup. scheduleReconnect then decides, from
         * wantSignaling, whether to try again.
         */
        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "signaling closed: $reason (code=$code)")
            stopHeartbeat()
            P2PService.ws = null
            scheduleReconnect()
        }
        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "signaling failure: ${t.message}")
            stopHeartbeat()
            P2PService.ws = null
            scheduleReconnect()
        }
    }

    /** Trata cada mensagem de sinalização. */
    internal suspend fun handleSignalingMessage(text: String) {
        // The message must be a JSON object with a string "type". Anything else returns with no
        // effect.
        val msg = gson.fromJson(text, JsonObject::class.java) ?: return
        val type = msg.get("type")?.asString ?: return
        Log.i(TAG, "ws recv type=$type")

        when (type) {
            "config" -> {
                // Replaces the ICE server list. Only connections created after this message use
                // the new servers.
                val servers = msg.getAsJsonArray("ice_servers")
                if (servers != null) {
                    iceServers = servers.mapNotNull { el ->
                        val s = el.asJsonObject
                        // Entries without "urls" are skipped. Missing credentials become empty
                        // strings.
                        val url = s.get("urls")?.asString ?: return@mapNotNull null
                        PeerConnection.IceServer.builder(url)
                            .setUsername(s.get("username")?.asString ?: "")
                            .setPassword(s.get("credential")?.asString ?: "")
                            .createIceServer()
                    }
                }
            }
            "peers" -> {
                // Aceita lista de strings (peer_ids) ou de objetos {peer_id}.
                val arr = msg.getAsJsonArray("peers")
                Log.i(TAG, "ws peers raw=$arr")
                if (arr == null) return
                // Each entry may be a bare id string or an object whose "peer_id" holds the id.
                val peerIds = arr.mapNotNull {
                    if (it.isJsonPrimitive) it.asString
                    else it.asJsonObject.get("peer_id")?.asString
                }
                Log.i(TAG, "ws peers parsed count=${peerIds.size} list=$peerIds")
                for (otherId in peerIds) {
                    if (otherId != peerId && !peers.containsKey(otherId)) {
                        // The tie-break on ids decides which side sends the offer. When both
                        // devices receive the same list, only the one with the smaller id sends
                        // it. Ids "3f…" and "a1…" make the "3f…" side the offerer.
                        val amOfferer = peerId < otherId
                        createPeerConnection(otherId, amOfferer)
                    }
                }
                // The count includes this device itself; see readyPeers.
                onPeerCountChange?.invoke(readyPeers())
            }
            "offer" -> {
                // The sender id is read from "from_peer_id" or, failing that, "from".
                val fromId = msg.get("from_peer_id")?.asString
                    ?: msg.get("from")?.asString ?: return
                val sdp = extractSdp(msg) ?: return
                handleOffer(fromId, sdp)
            }
            "answer" -> {
                val fromId = msg.get("from_peer_id")?.asString
                    ?: msg.get("from")?.asString ?: return
                val sdp = extractSdp(msg) ?: return
                handleAnswer(fromId, sdp)
            }
            "ice-candidate", "ice" -> {
                val fromId = msg.get("from_peer_id")?.asString
                    ?: msg.get("from")?.asString ?: return
                // A missing candidate field reaches handleIce as null and is ignored there.
                handleIce(fromId, msg.get("candidate"))
            }
            "peer_joined" -> {
                // Follows the same offerer rule as the "peers" list.
                val otherId = msg.get("peer_id")?.asString ?: return
                if (otherId != peerId && !peers.containsKey(otherId)) {
                    createPeerConnection(otherId, peerId < otherId)
                    onPeerCountChange?.invoke(readyPeers())
                }
            }
            "peer_left" -> {
                val gone = msg.get("peer_id")?.asString ?: return
                removePeer(gone)
            }
        }
    }

    private fun extractSdp(msg: JsonObject): String? {
        // Accepts the SDP under "sdp", "offer" or "answer". Each may be a plain string or an
        // object with its own "sdp" field.
        val sdpEl = msg.get("sdp") ?: msg.get("offer") ?: msg.get("answer") ?: return null
        return if (sdpEl.isJsonPrimitive) sdpEl.asString
        else sdpEl.asJsonObject.get("sdp")?.asString
    }

    /**
     * Serializes any map to JSON. With no open socket, the message is silently lost.
     */
    internal fun sendSignaling(payload: Any) {
        val json = gson.toJson(payload)
        ws?.send(json)
    }

    // ─── WebRTC peer connections ──────────────────────────────────

    private fun createPeerConnection(otherId: String, initiator: Boolean) {
        // Before init there is no factory, so no connection is made.
        val f = factory ?: return
        // Uses whatever iceServers holds at this moment. Continual gathering keeps collecting
        // candidates after the first set is gathered.
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        val peer = P2PPeer(otherId)
        // The peer enters the map before the connection exists, and is taken out again if the
        // factory returns null.
        peers[otherId] = peer

        val pc = f.createPeerConnection(config, PeerObserver(peer))
        if (pc == null) {
            peers.remove(otherId)
            return
        }
        peer.pc = pc

        // Only the offering side creates the channel. The answering side receives it through
        // PeerObserver.onDataChannel.
        if (initiator) {
            val dc = pc.createDataChannel("p2p-chunks", DataChannel.Init().apply {
                // The channel is ordered, but a message is retransmitted at most 3 times instead
                // of without limit.
                ordered = true
                maxRetransmits = 3
            })
            setupDataChannel(peer, dc)
            // Starts the chain CreateOfferObserver → SetOfferObserver → an offer sent over
            // signaling.
            pc.createOffer(CreateOfferObserver(pc, otherId), MediaConstraints())
        }
    }

    private class PeerObserver(private val peer: P2PPeer) : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            // Every local candidate is forwarded to the remote peer over signaling, with type
            // "ice".
            sendSignaling(mapOf("type" to "ice", "target_peer_id" to peer.id,
                "candidate" to mapOf("candidate" to c.sdp, "sdpMid" to c.sdpMid, "sdpMLineIndex" to c.sdpMLineIndex)))
        }
        override fun onDataChannel(dc: DataChannel) { setupDataChannel(peer, dc) }
        /**
         * FAILED and DISCONNECTED both tear the peer down completely. It returns only through a
         * new "peers", "peer_joined" or offer message.
         */
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            if (state == PeerConnection.PeerConnectionState.FAILED ||
                state == PeerConnection.PeerConnectionState.DISCONNECTED) removePeer(peer.id)
        }
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            Log.i(TAG, "ice ${peer.id} $newState")
        }
        override fun onAddStream(stream: MediaStream) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onRenegotiationNeeded() {}
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
    }

    /**
     * The observer is registered right after the channel is stored, so its callbacks can reach it
     * through the peer.
     */
    private fun setupDataChannel(peer: P2PPeer, dc: DataChannel) {
        peer.dataChannel = dc
        dc.registerObserver(PeerDataChannelObserver(peer, dc))
    }

    /**
     * An incoming offer replaces any existing connection to that peer. The old connection is
     * closed, and a new answering connection is built.
     */
    private fun handleOffer(fromPeerId: String, sdpString: String) {
        val existing = peers[fromPeerId]
        if (existing != null) { existing.pc?.close(); peers.remove(fromPeerId) }
        createPeerConnection(fromPeerId, false)
        // The lookup fails if createPeerConnection bailed out, for example without a factory.
        val peer = peers[fromPeerId] ?: return
        val pc = peer.pc ?: return
        val remoteSdp = SessionDescription(SessionDescription.Type.OFFER, sdpString)
        // On success, SetRemoteOfferObserver creates the answer and flushes the queued ICE
        // candidates.
        pc.setRemoteDescription(SetRemoteOfferObserver(pc, fromPeerId, peer), remoteSdp)
    }

    /**
     * Answers from unknown peers are ignored.
     */
    private fun handleAnswer(fromPeerId: String, sdpString: String) {
        val peer = peers[fromPeerId] ?: return
        val pc = peer.pc ?: return
        val remoteSdp = SessionDescription(SessionDescription.Type.ANSWER, sdpString)
        pc.setRemoteDescription(SetRemoteAnswerObserver(peer, pc), remoteSdp)
    }

    /**
     * The candidate text is read from "candidate" or "sdp". sdpMid defaults to "0" and
     * sdpMLineIndex to 0.
     */
    private fun handleIce(fromPeerId: String, candidateEl: JsonElement?) {
        if (candidateEl == null || candidateEl.isJsonNull) return
        val obj = candidateEl.asJsonObject
        val candidateStr = obj.get("candidate")?.asString ?: obj.get("sdp")?.asString ?: return
        val ice = IceCandidate(
            obj.get("sdpMid")?.asString ?: "0",
            obj.get("sdpMLineIndex")?.asInt ?: 0,
            candidateStr
        )
        val peer = peers[fromPeerId] ?: return
        // Before the remote description is set, a candidate cannot be applied, so it is queued.
        // The lock matches the one the remote-description observers take while draining.
        synchronized(peer.pendingIce) {
            if (peer.pc?.remoteDescription != null) peer.pc?.addIceCandidate(ice)
            else peer.pendingIce.add(ice)
        }
    }

    /**
     * The observer is unregistered before close and dispose, so no callback reaches a disposed
     * channel. The UI is told the peer count even when the id was unknown.
     */
    private fun removePeer(otherId: String) {
        peers.remove(otherId)?.let {
            try { it.dataChannel?.run { unregisterObserver(); close(); dispose() } } catch (_: Throwable) {}
            try { it.pc?.run { close(); dispose() } } catch (_: Throwable) {}
        }
        onPeerCountChange?.invoke(readyPeers())
    }

    // ─── WebRTC peer request ──────────────────────────────────────

    private suspend fun requestViaWebRtc(peer: P2PPeer, chunkId: String): ByteArray? {
        // Returns null without sending unless the channel is OPEN.
        val dc = peer.dataChannel ?: return null
        if (dc.state() != DataChannel.State.OPEN) return null

        Log.i(TAG, "REQUEST -> ${peer.id.take(8)} $chunkId")
        // The continuation is registered before the REQUEST goes out, so even a fast reply finds
        // it.
        return suspendCancellableCoroutine { cont ->
            pendingRequests[chunkId] = PendingRequest(cont)
            // Request line format: "REQUEST:<streamId>:<chunkId>" ending in a newline.
            sendText(dc, "REQUEST:$currentStreamId:$chunkId\n")
            scope.launch(block = RequestTimeoutTask(chunkId))
        }
    }

    // ─── Data channel handlers ────────────────────────────────────

    internal fun handleText(peer: P2PPeer, text: String) {
        // Text protocol: REQUEST lines ask this device for a chunk, NOT_FOUND lines answer a
        // request of ours, and lines starting with "{" are JSON control messages.
        val msg = text.trimEnd('\n')
        Log.i(TAG, "DC recv <- ${peer.id.take(8)} ${msg.take(80)}")

        when {
            msg.startsWith("REQUEST:") -> {
                // REQUEST:${streamId}:${chunkName}
                val parts = msg.substring(8).split(":", limit = 2)
                if (parts.size == 2) sendChunkTo(peer, parts[0], parts[1])
            }
            msg.startsWith("NOT_FOUND:") -> {
                // NOT_FOUND:${streamId}:${chunkName}
                val parts = msg.substring(10).split(":", limit = 2)
                // Resumes the waiting requestChunk with null, so it moves on to the next peer.
                if (parts.size == 2) pendingRequests.remove(parts[1])?.let { resume(it, null) }
            }
            // Malformed JSON, and JSON of any other type, is ignored.
            msg.startsWith("{") -> {
                try {
                    val obj = gson.fromJson(msg, JsonObject::class.java)
                    when (obj.get("type")?.asString) {
                        "chunks_available" -> {
                            val arr = obj.getAsJsonArray("chunks")
                            val set = arr?.mapNotNull { it.asString }?.toHashSet() ?: hashSetOf()
                            // Replaces the previous list entirely.
                            peer.offeredChunks = set
                            Log.i(TAG, "peer ${peer.id.take(8)} offers ${set.size} chunks")
                        }
                    }
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * add returns false when the name is already in the peer's set, so a repeated REQUEST gets no
     * second send.
     */
    private fun sendChunkTo(peer: P2PPeer, streamId: String, chunkName: String) {
        // Dedup: ignora pedidos repetidos do mesmo chunk (em envio ou já enviado) a este peer.
        if (!peer.inflightOrRecentSends.add(chunkName)) {
            Log.i(TAG, "dedup REQUEST <- ${peer.id.take(8)} $chunkName (already inflight/recent)")
            return
        }
        scope.launch(block = SendChunkTask(peer, chunkName, streamId))
    }

    internal fun handleBinary(peer: P2PPeer, data: ByteArray) {
        // The header must end with a newline within the first 200 bytes. Otherwise the whole
        // message is dropped.
        val marker = data.indexOf('\n'.code.toByte(), limit = 200).takeIf { it >= 0 } ?: return
        val header = String(data, 0, marker, Charsets.UTF_8)
        // Everything after the newline is this fragment's bytes.
        val payload = data.copyOfRange(marker + 1, data.size)
        val parts = header.split(":")

        val streamId: String
        val chunkName: String
        val fragmentIndex: Int
        val totalFragments: Int
        val totalSize: Int

        // Worked example: "CHUNK:s1:seq_5:150000:3" sets totalSize to 150000 and totalFragments to
        // 3, and its payload is fragment 0. Fragments 1 and 2 then come as "FRAG:s1:seq_5:1" and
        // "FRAG:s1:seq_5:2".
        when {
            // CHUNK:${streamId}:${chunkName}:${totalSize}:${totalFragments}
            header.startsWith("CHUNK:") && parts.size >= 5 -> {
                streamId = parts[1]; chunkName = parts[2]
                totalSize = parts[3].toIntOrNull() ?: return
                totalFragments = parts[4].toIntOrNull() ?: return
                fragmentIndex = 0
            }
            // FRAG headers carry no totals. They only add to a buffer that a CHUNK header created.
            header.startsWith("FRAG:") && parts.size >= 4 -> {
                streamId = parts[1]; chunkName = parts[2]
                fragmentIndex = parts[3].toIntOrNull() ?: return
                totalFragments = 0; totalSize = 0
            }
            else -> return
        }

        val key = "$streamId:$chunkName"
        // A FRAG that arrives before its CHUNK finds no buffer and is dropped.
        val pending = pendingFragments[key]
            ?: (if (header.startsWith("CHUNK:")) {
                val created = PendingFragments(totalFragments, totalSize)
                // putIfAbsent keeps one buffer if two threads create it at the same time.
                pendingFragments.putIfAbsent(key, created) ?: created
            } else return)

        pending.fragments[fragmentIndex] = payload

        // Completion is checked on every fragment. It requires as many distinct indices as the
        // CHUNK header declared.
        if (pending.fragments.size == pending.totalFragments) {
            // tamanho declarado diferente da soma dos fragmentos: descarta em vez de estourar o buffer
            if (pending.fragments.values.sumOf { it.size } != pending.totalSize) { pendingFragments.remove(key); return }
            val merged = ByteArray(pending.totalSize)
            var offset = 0
            // Fragments are copied in index order, from 0 up to totalFragments - 1.
            for (i in 0 until pending.totalFragments) {
                val frag = pending.fragments[i] ?: continue
                System.arraycopy(frag, 0, merged, offset, frag.size)
                offset += frag.size
            }
            pendingFragments.remove(key)
            // Stored under the current stream's key, not the streamId from the header.
            addChunk(chunkName, merged, false)
            p2pBytes.addAndGet(merged.size.toLong())
            notifyStats()
            // The waiter is looked up by chunk name alone, matching how requestViaWebRtc
            // registered it.
            pendingRequests.remove(chunkName)?.let { resume(it, merged) }
        }
    }

    // ─── Heartbeat / prefetch jobs ────────────────────────────────

    private fun startHeartbeat() { stopHeartbeat(); heartbeatJob = scope.launch(block = HeartbeatLoop()) }
    /**
     * Safe to call when no heartbeat is running.
     */
    private fun stopHeartbeat() { heartbeatJob?.cancel(); heartbeatJob = null }

    private var prefetchJob: Job? = null

    /**
     * Calling it again cancels the running loop before launching a new one, so only one loop is
     * active.
     */
    private fun startPrefetch() { stopPrefetch(); prefetchJob = scope.launch(block = PrefetchLoop()) }
    private fun stopPrefetch() { prefetchJob?.cancel(); prefetchJob = null }

    /** Consulta /api/chunks/available e pede ao primeiro peer pronto até 3 chunks
     *  que ainda não estão na cache. */
    internal suspend fun prefetchAvailable() {
        // Sends at most 3 REQUESTs, all to the first ready peer, and registers no waiters. Replies
        // are cached through handleBinary. A failed or non-2xx listing results in no requests.
        if (currentStreamId.isBlank()) return
        val chunks = try {
            httpClient.newCall(
                Request.Builder().url("$ORIGIN/api/chunks/available/$currentStreamId").build()
            ).execute().use { res ->
                if (!res.isSuccessful) return@use emptyList<String>()
                val body = res.body?.string() ?: "{}"
                val arr = gson.fromJson(body, JsonObject::class.java).getAsJsonArray("chunks")
                // Each entry is expected to be an object with a "chunk_name" string.
                arr?.mapNotNull { it.asJsonObject.get("chunk_name")?.asString } ?: emptyList()
            }
        } catch (_: Throwable) { emptyList() }

        // No máximo 3 pedidos
        var requested = 0
        for (c in chunks) {
            if (requested >= 3) break
            if (!chunkCache.containsKey(cacheKey(currentStreamId, c))) {
                // With no ready peer, the chunk is skipped without counting toward the limit of 3.
                val peer = peers.values.firstOrNull { it.ready } ?: continue
                peer.dataChannel?.let {
                    sendText(it, "REQUEST:$currentStreamId:$c\n")
                }
                // Counts the request even if the peer has no channel and nothing was sent.
                requested++
            }
        }
    }

    /**
     * Pushes the current totals to the UI callback, if one is set.
     */
    internal fun notifyStats() { onStats?.invoke(p2pBytes.get(), originBytes.get()) }

    // ─── Utils ────────────────────────────────────────────────────

    private fun defaultIceServers(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:203.0.113.10:3478").createIceServer(),
        // TURN UDP
        PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=udp")
            .setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer(),
        // TURN TCP
        PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=tcp")
            .setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer(),
        // TURN TCP na porta 5349
        PeerConnection.IceServer.builder("turn:203.0.113.10:5349?transport=tcp")
            .setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer(),
    )

    /**
     * Only the first limit bytes are scanned. Returns -1 if the byte is not found there.
     */
    private fun ByteArray.indexOf(byte: Byte, limit: Int): Int {
        val end = minOf(size, limit)
        for (i in 0 until end) if (this[i] == byte) return i
        return -1
    }

    /**
     * The false flag marks a text message, which handleText reads on the other side.
     */
    internal fun sendText(dc: DataChannel, text: String) {
        dc.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))
    }

    /**
     * The true flag marks a binary message, which handleBinary reads on the other side.
     */
    internal fun sendBinary(dc: DataChannel, data: ByteArray) {
        dc.send(DataChannel.Buffer(ByteBuffer.wrap(data), true))
    }

    /**
     * Skips a continuation that is already completed, for example one that an earlier reply has
     * already resumed.
     */
    internal fun resume(pending: PendingRequest, value: ByteArray?) {
        if (!pending.cont.isCompleted) pending.cont.resume(value)
    }

    /**
     * Counts this device as 1, so two ready remote peers give 3.
     */
    internal fun readyPeers(): Int = 1 + peers.values.count { it.ready }

    // ─── SDP observers ────────────────────────────────────────────

    private class CreateOfferObserver(
        private val pc: PeerConnection, private val to: String
    ) : SimpleSdpObserver() {
        /**
         * The offer is sent only after the local description is set successfully, in
         * SetOfferObserver.
         */
        override fun onCreateSuccess(desc: SessionDescription) {
            pc.setLocalDescription(SetOfferObserver(pc, to, desc), desc)
        }
    }

    private class SetOfferObserver(
        private val pc: PeerConnection, private val to: String, private val desc: SessionDescription
    ) : SimpleSdpObserver() {
        override fun onSetSuccess() {
            // The offer goes only to the peer it was created for, named in target_peer_id.
            sendSignaling(mapOf("type" to "offer", "target_peer_id" to to, "sdp" to desc.description))
        }
    }

    private class SetRemoteOfferObserver(
        private val pc: PeerConnection, private val fromId: String, private val peer: P2PPeer
    ) : SimpleSdpObserver() {
        /**
         * Once the remote offer is applied, this creates the answer and applies the ICE candidates
         * queued so far.
         */
        override fun onSetSuccess() {
            pc.createAnswer(CreateAnswerObserver(pc, fromId), MediaConstraints())
            synchronized(peer.pendingIce) {
                peer.pendingIce.forEach { pc.addIceCandidate(it) }
                peer.pendingIce.clear()
            }
        }
    }

    private class CreateAnswerObserver(
        private val pc: PeerConnection, private val to: String
    ) : SimpleSdpObserver() {
        /**
         * The answer is sent only after it is set as the local description.
         */
        override fun onCreateSuccess(desc: SessionDescription) {
            pc.setLocalDescription(SetAnswerObserver(pc, to, desc), desc)
        }
    }

    private class SetAnswerObserver(
        private val pc: PeerConnection, private val to: String, private val desc: SessionDescription
    ) : SimpleSdpObserver() {
        /**
         * The answer goes back to the peer that sent the offer.
         */
        override fun onSetSuccess() {
            sendSignaling(mapOf("type" to "answer", "target_peer_id" to to, "sdp" to desc.description))
        }
    }

    private class SetRemoteAnswerObserver(
        private val peer: P2PPeer, private val pc: PeerConnection
    ) : SimpleSdpObserver() {
        /**
         * On the offering side, candidates queued before the answer are applied once the answer is
         * set.
         */
        override fun onSetSuccess() {
            synchronized(peer.pendingIce) {
                peer.pendingIce.forEach { pc.addIceCandidate(it) }
                peer.pendingIce.clear()
            }
        }
    }

    /**
     * Failures are only logged. The SDP chain stops there, and no signaling message is sent.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateFailure(err: String) { Log.w(TAG, "sdp create fail: $err") }
        override fun onSetFailure(err: String) { Log.w(TAG, "sdp set fail: $err") }
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
    }
}
