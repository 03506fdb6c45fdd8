package com.obdaren.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.obdaren.app.net.DohHttp
import com.obdaren.app.p2p.P2PDataSource
import com.obdaren.app.p2p.P2PService
import com.obdaren.app.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

/** Lê uma URI inteira por um DataSource, como o ExoPlayer. */
private fun ler(ds: DataSource, uri: String) = ByteArrayOutputStream().also { s ->
    ds.open(DataSpec(Uri.parse(uri))); val b = ByteArray(16384)
    // This reads until RESULT_END_OF_INPUT, then closes, the same way the player drains a source.
    while (true) { val n = ds.read(b, 0, b.size); if (n == C.RESULT_END_OF_INPUT) break; s.write(b, 0, n) }
    ds.close()
}.toByteArray()

/** Origem proibida: o segmento tem de vir do cache ou de outro peer. */
private val semOrigem = object : DataSource by ByteArrayDataSource(ByteArray(1)) {
    // Every other method goes to the one-byte source. Only open() throws, so any fall-through to
    // the origin fails the test.
    override fun open(dataSpec: DataSpec): Long = error("origem chamada")
}

/** Segundo aparelho na mesma JVM: o pacote p2p carregado de novo, com estado próprio (peerId, cache, servidor de chunks). */
private class OutroAparelho(private val pai: ClassLoader) : ClassLoader(pai) {
    /**
     * Only classes in the p2p package are loaded child-first. The per-name lock follows the
     * ClassLoader contract for parallel loading.
     */
    override fun loadClass(nome: String, resolver: Boolean): Class<*> = synchronized(getClassLoadingLock(nome)) {
        if (!nome.startsWith(P2P)) return super.loadClass(nome, resolver)
        // Defining the class from the parent's own bytes gives this loader a separate copy with
        // its own statics. findLoadedClass stops a second define of the same name.
        findLoadedClass(nome) ?: pai.getResourceAsStream(nome.replace('.', '/') + ".class")!!.readBytes().let { defineClass(nome, it, 0, it.size) }
    }
    private val servico = loadClass(P2P + "P2PService")
    fun chamar(metodo: String, vararg args: Any): Any? =
        servico.methods.first { it.name == metodo && it.parameterCount == args.size }.invoke(servico.getField("INSTANCE").get(null), *args)
    /**
     * This relies on constructors[0] being the one that takes the origin DataSource.
     */
    fun fonte(origem: DataSource) = loadClass(P2P + "P2PDataSource").constructors[0].newInstance(origem) as DataSource
}
private const val P2P = "com.obdaren.app.p2p."

class P2PTest : TesteApp() {
    private fun ate(segundos: Int, passo: () -> Unit = { app.esperar(100) }, cond: () -> Boolean) =
        (0..segundos * 10).any { cond() || run { passo(); false } }
    /**
     * Keys are copied under cacheLock so the service cannot change the map while it is being read.
     */
    private fun chaves() = runBlocking { P2PService.cacheLock.withLock { P2PService.chunkCache.keys.toList() } }
    private fun tracker(caminho: String) = DohHttp.client.newCall(Request.Builder().url("https://tracker.example$caminho").build())
        .execute().use { it.body!!.string() }

    @Test
    fun canalAoVivoPassaPeloP2PEOutroAparelhoBuscaOSegmentoNoServidorDeChunks() {
        ativado { P2PService.init(it); P2PService.connect() }   // como a MainActivity ao abrir o app
        // "ws" is a private field, read by reflection only to see that signalling has connected.
        val ws = P2PService.javaClass.getDeclaredField("ws").apply { isAccessible = true }
        assertTrue(ate(10) { ws.get(null) != null })   // sinalização aberta
        val url = repo.xtreamCanais.urlCanalAoVivo(101)
        app.atual.startActivity(PlayerActivity.criarIntent(app.atual, url, "Canal Notícias 24h", "live", 101))
        // os segmentos da origem entram no cache como seq_N (token da playlist)
        assertTrue(ate(20) { chaves().count { it.startsWith("101:seq_") } >= 2 })
        val player = (app.atual as PlayerActivity).player!!
        player.stop()   // sem novos chunks o relato ao rastreador sai em 5 s
        // This yields a cache key without the stream prefix, such as "seq_N".
        val seq = chaves().last { it.startsWith("101:seq_") }.removePrefix("101:")
        assertTrue(ate(10) { P2PService.peerId in tracker("/api/chunks/locate/101/$seq") })

        // outro aparelho entra na sala e pega o segmento no servidor de chunks deste
        val b = OutroAparelho(javaClass.classLoader!!)
        b.chamar("init", RuntimeEnvironment.getApplication()); b.chamar("connect")
        try {
            app.esperar(1000)
            b.chamar("joinStream", "101")
            assertTrue(ate(10) { b.chamar("hasPeersOrCandidates") == true })
            val origem = OkHttpDataSource.Factory(DohHttp.client)
            var playlist = emptyList<String>()
            // These lambdas read whatever playlist was fetched last, so they are re-evaluated
            // after each reread.
            val inicio = { playlist.first { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }.substringAfter(':').toInt() }
            val tokens = { playlist.filter { it.startsWith("/hls/") } }
            // relê a playlist até a ponta passar do último segmento deste aparelho: o mais novo virá da origem
            assertTrue(ate(10) { playlist = ler(b.fonte(origem.createDataSource()), url).decodeToString().lines()
                // The newest segment number is MEDIA-SEQUENCE + token count - 1. A playlist
                // starting at 40 with 3 tokens ends at 42, which must be past this device's seq.
                inicio() + tokens().size - 1 > seq.removePrefix("seq_").toInt() })
            // The segment's index in the playlist is its number minus the first sequence number.
            val token = tokens()[seq.removePrefix("seq_").toInt() - inicio()]
            // This read goes through semOrigem, so the bytes can only come from the first device's
            // chunk server. They must equal that device's cached copy.
            assertArrayEquals(P2PService.getCachedChunkBlocking(seq, "101"), ler(b.fonte(semOrigem), "http://xtream.example$token"))
            // o mais novo vem da origem e ele o relata: o canal tem enxame
            ler(b.fonte(origem.createDataSource()), "http://xtream.example${tokens().last()}")
            assertTrue(ate(10) { b.chamar("getPeerId") as String in tracker("/api/chunks/locate/101/seq_${inicio() + tokens().size - 1}") })
        } finally { b.chamar("disconnect") }

        // com enxame, o play usa a sincronização ao vivo (alvo atrás da ponta)
        (app.atual as PlayerActivity).reconectar()
        // A set targetOffsetMs means the live configuration was applied to the media item.
        assertNotEquals(C.TIME_UNSET, player.currentMediaItem!!.liveConfiguration.targetOffsetMs)
    }

    @Test
    fun fonteMapeiaTokenParaSeqEOServicoRemontaFragmentosERespeitaOLimiteDoCache() {
        // Thread.sleep is used here because no activity is running in this test.
        val passo = { Thread.sleep(50) }
        // o token de cada segmento da playlist vira seq_(MEDIA-SEQUENCE + i)
        P2PService.joinStream("teste")
        val lista = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:40\n#EXTINF:4.0,\n/hls/tokA.ts\n#EXTINF:4.0,\nhttp://cdn.example/hls/tokB.ts\n"
        // The playlist starts at 40, so tokA maps to seq_40 and tokB to seq_41. tokB is written as
        // an absolute URL on another host.
        ler(P2PDataSource(ByteArrayDataSource(lista.toByteArray())), "http://xtream.example/live/u/s/9.m3u8")
        val seg = ByteArray(1000) { it.toByte() }
        ler(P2PDataSource(ByteArrayDataSource(seg)), "http://xtream.example/hls/tokB.ts")
        assertTrue(ate(5, passo) { "teste:seq_41" in chaves() })
        assertTrue(P2PService.hasChunk("seq_41"))   // a chave do stream atual
        assertArrayEquals(seg, ler(P2PDataSource(semOrigem), "http://xtream.example/hls/tokB.ts"))   // do cache

        // fragmentos de 64 KB de um peer (CHUNK com total e nº de fragmentos, FRAG:i), fora de ordem
        val pedaco = ByteArray(150_000) { (it * 7).toByte() }
        val par = P2PService.P2PPeer("par")
        fun pacote(cab: String, de: Int, ate: Int) = cab.toByteArray() + pedaco.copyOfRange(de, ate)
        runBlocking {
            // UNDISPATCHED registers the pending request before the first handleBinary call, so no
            // fragment arrives unclaimed.
            val pedido = async(start = CoroutineStart.UNDISPATCHED) {
                suspendCancellableCoroutine<ByteArray?> { P2PService.pendingRequests["seq_77"] = P2PService.PendingRequest(it) }
            }
            // Each packet is a header line ending in "\n" followed by its payload bytes.
            P2PService.handleBinary(par, pacote("CHUNK:teste:seq_77:150000:3\n", 0, 65536))
            P2PService.handleBinary(par, pacote("FRAG:teste:seq_77:2\n", 131072, 150000))
            // Fragment 1 is still missing, so the reassembled chunk must not be delivered yet.
            assertFalse(pedido.isCompleted)
            P2PService.handleBinary(par, pacote("FRAG:teste:seq_77:1\n", 65536, 131072))
            assertArrayEquals(pedaco, pedido.await())
        }

        // limite de 200 MB: sai o menos usado; só o que veio da origem conta como origem
        runBlocking { P2PService.cacheLock.withLock { P2PService.chunkCache.clear(); P2PService.cacheSize = 0 } }
        // Each chunk is 50 MiB, so four chunks fill the 200 MiB limit exactly.
        val mb50 = ByteArray(50 shl 20)
        val origem = P2PService.originBytes.get()
        for (i in 1..4) { P2PService.addChunk("lim_$i", mb50, true); assertTrue(ate(5, passo) { "teste:lim_$i" in chaves() }) }
        // Reading lim_1 makes it recently used, which leaves lim_2 as the least-used entry to
        // evict.
        runBlocking { P2PService.getChunkFromCache("lim_1") }
        // The false flag marks this chunk as not from the origin, so originBytes grows only by the
        // first four: 4 × 50 MiB = 200 MiB.
        P2PService.addChunk("lim_5", mb50, false)
        assertTrue(ate(5, passo) { "teste:lim_5" in chaves() })
        // Keys are listed from least to most recently used.
        assertEquals(listOf("lim_3", "lim_4", "lim_1", "lim_5"), chaves().map { it.removePrefix("teste:") })
        assertEquals(200L shl 20, P2PService.cacheSize)
        assertEquals(origem + (200L shl 20), P2PService.originBytes.get())
    }
}
