// Stand-in do rastreador P2P (tracker.example, signal.example, sync-host.example, p2p-api.example):
// registo de peers, heartbeat, troca de stream, quem tem cada chunk (URLs dos servidores HTTP locais dos peers,
// montadas do endereço de onde veio o registo e da porta registada), sync ao vivo, estatísticas
// (totais em GET /api/stats) e a sinalização WebSocket /api/signaling/ws/<peerId>.
package stubs

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps peers, the peers that reported each chunk of each stream, and per-source chunk and byte
 * totals in memory for the JVM's life. Registration stores the caller's address and port, so
 * locate can build each chunk's URL on that peer. Locate, available and sync count only peers
 * still alive, meaning a signaling socket is open or the peer was seen in the last 90 seconds. The
 * signaling WebSocket puts a peer in a room on join, tells the room with peer_joined and
 * peer_left, and forwards offer, answer and ice messages to target_peer_id with from_peer_id
 * added.
 */
object Rastreador {
    private class Par(val id: String) {
        var ip = ""
        var porta = 0
        var stream: String? = null
        var sala: String? = null
        var ws: Ws? = null
        var visto = System.currentTimeMillis()
        val vivo get() = ws != null || System.currentTimeMillis() - visto < 90_000
    }

    private val pares = ConcurrentHashMap<String, Par>()
    /** stream → chunk → peers que o reportaram. */
    private val chunks = ConcurrentHashMap<String, ConcurrentHashMap<String, MutableSet<String>>>()
    /** fonte ("origin", "cache", "webrtc", …) → [chunks, bytes]. */
    private val estatisticas = ConcurrentHashMap<String, LongArray>()

    private fun par(id: String) = pares.getOrPut(id) { Par(id) }.apply { visto = System.currentTimeMillis() }

    fun tratar(p: Pedido): Resposta {
        val c = p.caminho
        val resto = { prefixo: String -> c.removePrefix(prefixo).split('/') }
        return when {
            c.startsWith("/api/signaling/ws/") -> Resposta(101, "", ws = Sinalizacao(c.substringAfterLast('/')))
            p.metodo == "POST" && c == "/api/peers/register" -> registar(p)
            p.metodo == "POST" && c == "/api/peers/heartbeat" -> {
                val j = p.json()
                par(j.get("peer_id").asString).stream = j.get("watching_stream")?.takeUnless { it.isJsonNull }?.asString
                Resposta.json(mapOf("success" to true))
            }
            p.metodo == "POST" && c == "/api/peers/stream-change" -> {
                val j = p.json()
                val id = j.get("peer_id").asString
                val novo = j.get("new_stream_id").asString
                j.get("old_stream_id")?.takeIf { !it.isJsonNull && it.asString != novo }?.asString
                    ?.let { velho -> chunks[velho]?.values?.forEach { it.remove(id) } }
                par(id).stream = novo
                Resposta.json(mapOf("success" to true))
            }
            p.metodo == "POST" && c == "/api/chunks/report" -> {
                val j = p.json()
                val id = j.get("peer_id").asString
                par(id)
                val doStream = chunks.getOrPut(j.get("stream_id").asString) { ConcurrentHashMap() }
                j.getAsJsonArray("chunks").forEach { doStream.getOrPut(it.asString) { ConcurrentHashMap.newKeySet() }.add(id) }
                Resposta.json(mapOf("success" to true, "count" to j.getAsJsonArray("chunks").size()))
            }
            c.startsWith("/api/chunks/locate/") -> resto("/api/chunks/locate/").let { localizar(it[0], it[1]) }
            c.startsWith("/api/chunks/available/") -> disponiveis(resto("/api/chunks/available/")[0])
            c.startsWith("/api/chunks/sync/") -> sync(resto("/api/chunks/sync/")[0])
            p.metodo == "POST" && c == "/api/stats/record" -> {
                val j = p.json()
                val t = estatisticas.getOrPut(j.get("source").asString) { LongArray(2) }
                synchronized(t) { t[0]++; t[1] += j.get("bytes").asLong }
                Resposta.json(mapOf("success" to true))
            }
            c == "/api/stats" -> Resposta.json(mapOf(
                "por_fonte" to estatisticas.mapValues { (_, t) -> mapOf("chunks" to t[0], "bytes" to t[1]) },
                "bytes_p2p" to estatisticas.filterKeys { it != "origin" }.values.sumOf { it[1] },
                "bytes_origem" to (estatisticas["origin"]?.get(1) ?: 0L),
                "peers" to pares.values.count { it.vivo }
            ))
            else -> Resposta.json(mapOf("error" to "not found"), 404)
        }
    }

    private fun registar(p: Pedido): Resposta {
        val j = p.json()
        val par = par(j.get("peer_id").asString)
        par.ip = p.origem
        par.porta = j.get("port")?.asInt ?: 0
        return Resposta.json(mapOf("success" to true, "peer_id" to par.id))
    }

    /** Peers vivos com servidor HTTP que reportaram o chunk. */
    private fun donos(stream: String, chunk: String): List<Par> =
        chunks[stream]?.get(chunk).orEmpty().mapNotNull { pares[it] }.filter { it.vivo && it.porta > 0 }

    private fun localizar(stream: String, chunk: String): Resposta {
        val lista = donos(stream, chunk).map {
            val host = if (':' in it.ip) "[${it.ip}]" else it.ip
            mapOf("peer_id" to it.id, "url" to "http://$host:${it.porta}/chunk/$stream/$chunk")
        }
        return Resposta.json(mapOf("available" to lista.isNotEmpty(), "stream_id" to stream, "chunk_name" to chunk, "peers" to lista))
    }

    private fun seq(chunk: String) = chunk.removePrefix("seq_").toLongOrNull() ?: -1

    private fun disponiveis(stream: String): Resposta {
        val lista = chunks[stream].orEmpty().keys.map { it to donos(stream, it).size }.filter { it.second > 0 }
            .sortedByDescending { seq(it.first) }.take(20)
        return Resposta.json(mapOf("stream_id" to stream, "chunks" to lista.map { mapOf("chunk_name" to it.first, "peers" to it.second) }))
    }

    /** Último seq reportado e o recomendado (o mais recente entre os que mais peers têm). */
    private fun sync(stream: String): Resposta {
        val seqs = chunks[stream].orEmpty().keys.filter { seq(it) >= 0 }
            .associateWith { ch -> chunks[stream]!![ch]!!.count { pares[it]?.vivo == true } }.filterValues { it > 0 }
        val ultimo = seqs.keys.maxByOrNull { seq(it) }
        val recomendado = seqs.entries.maxWithOrNull(compareBy({ it.value }, { seq(it.key) }))?.key
        return Resposta.json(mapOf(
            "stream_id" to stream, "latest_seq" to ultimo, "recommended_seq" to recomendado,
            "segment_duration_ms" to Dados.raiz.get("segmento_ms").asLong,
            "peers_count" to pares.values.count { it.vivo && (it.stream == stream || it.sala == stream) }
        ))
    }

    // ─── Sinalização ───────────────────────────────────────────────

    private fun enviarSala(sala: String?, excepto: String, msg: Map<String, Any?>) {
        if (sala == null) return
        val texto = Dados.gson.toJson(msg)
        pares.values.filter { it.sala == sala && it.id != excepto }.forEach { it.ws?.enviar(texto) }
    }

    private fun sair(par: Par) {
        enviarSala(par.sala, par.id, mapOf("type" to "peer_left", "peer_id" to par.id, "stream_id" to par.sala))
        par.sala = null
    }

    private class Sinalizacao(private val peerId: String) : OuvinteWs {
        override fun aberto(ws: Ws) {
            par(peerId).ws = ws
            ws.enviar(Dados.gson.toJson(mapOf("type" to "config", "ice_servers" to emptyList<Any>())))
        }

        override fun mensagem(ws: Ws, texto: String) {
            val msg = Dados.gson.fromJson(texto, com.google.gson.JsonObject::class.java) ?: return
            val par = par(peerId)
            when (msg.get("type")?.asString) {
                "join" -> {
                    val sala = msg.get("stream_id").asString
                    if (par.sala != null && par.sala != sala) sair(par)
                    par.sala = sala
                    val outros = pares.values.filter { it.sala == sala && it.id != peerId && it.ws != null }.map { it.id }
                    ws.enviar(Dados.gson.toJson(mapOf("type" to "peers", "stream_id" to sala, "peers" to outros)))
                    enviarSala(sala, peerId, mapOf("type" to "peer_joined", "peer_id" to peerId, "stream_id" to sala))
                }
                "leave" -> sair(par)
                "offer", "answer", "ice", "ice-candidate" -> {
                    val alvo = pares[msg.get("target_peer_id")?.asString ?: return]?.ws ?: return
                    msg.addProperty("from_peer_id", peerId)
                    alvo.enviar(msg.toString())
                }
            }
        }

        override fun fechado(ws: Ws) {
            val par = pares[peerId] ?: return
            if (par.ws !== ws) return
            sair(par)
            par.ws = null
        }
    }
}
