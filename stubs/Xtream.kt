// Stand-in do servidor de conteúdo Xtream Codes (http://xtream.example): player_api.php com a única conta de
// stubs/dados.json, categorias, canais (TV e rádio), filmes, séries, EPG curto; HLS ao vivo cuja
// EXT-X-MEDIA-SEQUENCE avança com o relógio (segmentos /hls/<token>.ts), `.ts` ao vivo em fluxo contínuo,
// filmes e episódios como arquivos de mídia reais de stubs/media/.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date

object Xtream {
    private val d: JsonObject get() = Dados.raiz
    private val segMs: Long get() = d.get("segmento_ms").asLong
    private const val NA_LISTA = 5

    fun tratar(p: Pedido): Resposta {
        val partes = p.caminho.trim('/').split('/')
        return when {
            p.caminho == "/player_api.php" ->
                if (autorizado(p.consulta["username"], p.consulta["password"])) api(p.consulta)
                else Resposta.json(mapOf("user_info" to mapOf("auth" to 0)))
            partes.size == 4 && partes[0] in listOf("live", "movie", "series") ->
                if (autorizado(partes[1], partes[2])) midia(partes[0], partes[3].substringBefore('.'), partes[3].substringAfter('.', ""))
                else Resposta.texto(401, "credenciais inválidas")
            partes.size == 2 && partes[0] == "hls" -> segmento(partes[1].substringBefore('.'))
            p.caminho.endsWith(".png") -> Resposta.arquivo("branco.png", "image/png")
            else -> Resposta.texto(404, "não encontrado")
        }
    }

    /**
     * Only the single username and password pair in Servidores is accepted, whereas a real Xtream
     * Codes server checks its own list of accounts.
     */
    private fun autorizado(usuario: String?, senha: String?) =
        usuario == Servidores.XTREAM_USUARIO && senha == Servidores.XTREAM_SENHA

    private fun lista(nome: String): List<JsonObject> = d.getAsJsonArray(nome).map { it.asJsonObject }

    /** A lista com `num` e o filtro opcional por categoria, como o Xtream a manda. */
    private fun streams(nome: String, categoria: String?): List<JsonObject> =
        lista(nome).mapIndexed { i, o -> o.deepCopy().apply { addProperty("num", i + 1) } }
            .filter { categoria == null || it.get("category_id").asString == categoria }

    private fun api(q: Map<String, String>): Resposta = Resposta.json(when (q["action"]) {
        null -> contaInfo()
        "get_live_categories" -> lista("live_categories")
        "get_live_streams" -> streams("live_streams", q["category_id"])
        "get_vod_categories" -> lista("vod_categories")
        "get_vod_streams" -> streams("vod_streams", q["category_id"])
        "get_series_categories" -> lista("series_categories")
        "get_series" -> streams("series", q["category_id"])
        "get_series_info" -> serieInfo(q["series_id"] ?: "")
        "get_short_epg" -> mapOf("epg_listings" to epgCurto(q["stream_id"] ?: "", q["limit"]?.toIntOrNull() ?: 4))
        else -> emptyList<Any>()
    })

    private fun contaInfo(): Map<String, Any> {
        val agora = System.currentTimeMillis() / 1000
        val c = Dados.conta
        // The account data is fixed: it was created one day ago, it is not a trial, and it has no
        // active connections. A real server reports the account's actual values.
        return mapOf(
            "user_info" to mapOf(
                "username" to Servidores.XTREAM_USUARIO, "password" to Servidores.XTREAM_SENHA, "message" to "",
                "auth" to 1, "status" to "Active", "is_trial" to "0", "active_cons" to "0",
                "created_at" to (agora - 86_400).toString(),
                "exp_date" to (agora + c.get("validade_dias").asLong * 86_400).toString(),
                "max_connections" to c.get("max_conexoes").asString, "allowed_output_formats" to listOf("m3u8", "ts")
            ),
            "server_info" to mapOf(
                "url" to "xtream.example", "port" to "80", "https_port" to "443", "server_protocol" to "http",
                "timezone" to java.util.TimeZone.getDefault().id, "timestamp_now" to agora,
                "time_now" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(agora * 1000))
            )
        )
    }

    // ─── Séries ────────────────────────────────────────────────────

    /** Episódios da série por temporada, a partir dos títulos em dados.json (`episodios`). */
    private fun episodios(serie: JsonObject): Map<String, List<Map<String, Any>>> {
        val sid = serie.get("series_id").asString
        val temporadas = d.getAsJsonObject("episodios").getAsJsonObject(sid) ?: return emptyMap()
        return temporadas.entrySet().associate { (temp, titulos) ->
            temp to (titulos as JsonArray).mapIndexed { i, t ->
                val n = i + 1
                // Every episode is given an mp4 container and a duration of 60 seconds, whatever
                // its title. On a real server these values come from each episode's own data.
                mapOf(
                    "id" to "$sid$temp${n.toString().padStart(2, '0')}", "episode_num" to n, "season" to temp.toInt(),
                    "title" to "${serie.get("name").asString} - S${temp.padStart(2, '0')}E${n.toString().padStart(2, '0')} - ${t.asString}",
                    "container_extension" to "mp4", "custom_sid" to "", "direct_source" to "",
                    "added" to serie.get("last_modified").asString,
                    "info" to mapOf(
                        "movie_image" to serie.get("cover").asString, "plot" to "${t.asString}.",
                        "duration_secs" to 60, "duration" to "00:01:00", "rating" to serie.get("rating").asString,
                        "releasedate" to serie.get("releaseDate").asString
                    )
                )
            }
        }
    }

    private fun serieInfo(id: String): Any {
        val serie = lista("series").find { it.get("series_id").asString == id }
            ?: return mapOf("seasons" to emptyList<Any>(), "info" to emptyList<Any>(), "episodes" to emptyList<Any>())
        val eps = episodios(serie)
        return mapOf(
            "seasons" to eps.map { (temp, lista) ->
                mapOf("id" to temp.toInt(), "season_number" to temp.toInt(), "name" to "Temporada $temp",
                    "episode_count" to lista.size, "overview" to "", "air_date" to serie.get("releaseDate").asString,
                    "cover" to serie.get("cover").asString, "cover_big" to serie.get("cover").asString)
            },
            "info" to serie,
            "episodes" to eps
        )
    }

    // ─── EPG ───────────────────────────────────────────────────────

    /** Programas à volta da hora atual: blocos de `epg_minutos`, títulos do canal em rodízio, em Base64. */
    private fun epgCurto(streamId: String, limite: Int): List<Map<String, Any>> {
        val canal = lista("live_streams").find { it.get("stream_id").asString == streamId } ?: return emptyList()
        val epgId = canal.get("epg_channel_id").asString
        val titulos = d.getAsJsonObject("epg").getAsJsonArray(epgId)?.map { it.asString } ?: return emptyList()
        val dur = d.get("epg_minutos").asLong * 60
        // The programme titles rotate through a fixed list in blocks of epg_minutos, aligned to
        // the clock, instead of coming from a real schedule.
        val bloco = System.currentTimeMillis() / 1000 / dur
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        return (0 until limite).map { k ->
            val ini = (bloco + k) * dur
            val titulo = titulos[((bloco + k) % titulos.size).toInt()]
            mapOf(
                "id" to "${streamId}${bloco + k}", "epg_id" to streamId, "title" to b64(titulo), "lang" to "pt",
                "start" to fmt.format(Date(ini * 1000)), "end" to fmt.format(Date((ini + dur) * 1000)),
                "description" to b64("$titulo em ${canal.get("name").asString}."), "channel_id" to epgId,
                "start_timestamp" to ini.toString(), "stop_timestamp" to (ini + dur).toString()
            )
        }
    }

    // ─── Mídia ─────────────────────────────────────────────────────

    private fun midia(tipo: String, id: String, ext: String): Resposta {
        val existe = when (tipo) {
            "live" -> lista("live_streams").any { it.get("stream_id").asString == id }
            "movie" -> lista("vod_streams").any { it.get("stream_id").asString == id }
            else -> lista("series").any { s -> episodios(s).values.flatten().any { it["id"] == id } }
        }
        // Every movie and episode gets the same filme.mp4 file whatever its id or extension,
        // whereas a real server streams the title that was requested.
        return when {
            !existe -> Resposta.texto(404, "não encontrado")
            tipo == "live" && ext == "m3u8" -> playlist(id)
            tipo == "live" -> aoVivoTs(id)
            else -> Resposta.arquivo("filme.mp4", "video/mp4")
        }
    }

    /** Os últimos [NA_LISTA] segmentos prontos; a sequência é o relógio dividido pela duração do segmento. */
    private fun playlist(id: String): Resposta {
        val atual = System.currentTimeMillis() / segMs
        val primeiro = atual - NA_LISTA
        val texto = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${segMs / 1000}\n#EXT-X-MEDIA-SEQUENCE:$primeiro\n")
        for (seq in primeiro until atual) texto.append("#EXTINF:${segMs / 1000.0},\n/hls/${token(id, seq)}.ts\n")
        return Resposta(200, "application/vnd.apple.mpegurl", texto.toString().toByteArray())
    }

    private fun token(id: String, seq: Long) = Base64.getUrlEncoder().withoutPadding().encodeToString("$id:$seq".toByteArray())

    private fun segmento(token: String): Resposta {
        val (id, seq) = try {
            String(Base64.getUrlDecoder().decode(token)).split(':').let { it[0] to it[1].toLong() }
        } catch (_: Exception) { return Resposta.texto(404, "token inválido") }
        if (seq >= System.currentTimeMillis() / segMs) return Resposta.texto(404, "segmento $id:$seq ainda não existe")
        return Resposta(200, "video/mp2t", Ts.segmento(seq))
    }

    /** `.ts` ao vivo: os mesmos segmentos em sequência, ao ritmo do relógio, até o cliente fechar. */
    private fun aoVivoTs(id: String) = Resposta(200, "video/mp2t", fluxo = { saida ->
        var seq = System.currentTimeMillis() / segMs - 2
        while (true) {
            while (System.currentTimeMillis() / segMs < seq) Thread.sleep(200)
            saida.write(Ts.segmento(seq++))
            saida.flush()
        }
    })
}

/**
 * O segmento MPEG-TS de stubs/media/segmento.ts deslocado para a posição `seq` da emissão: PTS/DTS e PCR
 * avançam `seq` durações de segmento e os contadores de continuidade seguem de um segmento ao seguinte,
 * para que segmentos consecutivos (HLS ou fluxo .ts) formem uma emissão contínua.
 */
private object Ts {
    private const val MASCARA33 = (1L shl 33) - 1
    private val original by lazy { Dados.midia("segmento.ts") }
    private val segMs get() = Dados.raiz.get("segmento_ms").asLong

    /** Pacotes com carga por PID num segmento (quanto o contador avança por segmento). */
    private val porPid by lazy {
        val n = HashMap<Int, Int>()
        for (i in original.indices step 188) if (u(original, i + 3) and 0x10 != 0) n.merge(pid(original, i), 1, Int::plus)
        n
    }

    fun segmento(seq: Long): ByteArray {
        val b = original.copyOf()
        val delta = seq * segMs * 90
        for (i in 0 until b.size - 187 step 188) {
            val afc = (u(b, i + 3) shr 4) and 3
            if (afc and 1 != 0) {
                val cc = ((u(b, i + 3) and 0x0f) + seq * porPid.getValue(pid(b, i))) % 16
                b[i + 3] = ((u(b, i + 3) and 0xf0) or cc.toInt()).toByte()
            }
            var pos = i + 4
            if (afc and 2 != 0) {
                val len = u(b, pos)
                if (len > 0 && u(b, pos + 1) and 0x10 != 0) {
                    var base = 0L
                    for (k in 2..5) base = (base shl 8) or u(b, pos + k).toLong()
                    base = (((base shl 1) or (u(b, pos + 6) shr 7).toLong()) + delta) and MASCARA33
                    for (k in 2..5) b[pos + k] = (base shr (1 + 8 * (5 - k))).toByte()
                    b[pos + 6] = (((base and 1).toInt() shl 7) or (u(b, pos + 6) and 0x7f)).toByte()
                }
                pos += 1 + len
            }
            val inicioPes = u(b, i + 1) and 0x40 != 0 && afc and 1 != 0 && pos + 19 <= i + 188 &&
                b[pos].toInt() == 0 && b[pos + 1].toInt() == 0 && b[pos + 2].toInt() == 1
            if (inicioPes) {
                val flags = u(b, pos + 7) shr 6
                if (flags and 2 != 0) tempo(b, pos + 9, delta)
                if (flags == 3) tempo(b, pos + 14, delta)
            }
        }
        return b
    }

    private fun tempo(b: ByteArray, p: Int, delta: Long) {
        val t = (((u(b, p) shr 1) and 7).toLong() shl 30) or (u(b, p + 1).toLong() shl 22) or
            ((u(b, p + 2) shr 1).toLong() shl 15) or (u(b, p + 3).toLong() shl 7) or (u(b, p + 4) shr 1).toLong()
        val n = (t + delta) and MASCARA33
        b[p] = ((u(b, p) and 0xf0) or ((n shr 29).toInt() and 0x0e) or 1).toByte()
        b[p + 1] = (n shr 22).toByte()
        b[p + 2] = (((n shr 14).toInt() and 0xfe) or 1).toByte()
        b[p + 3] = (n shr 7).toByte()
        b[p + 4] = (((n shl 1).toInt() and 0xfe) or 1).toByte()
    }

    private fun u(b: ByteArray, i: Int) = b[i].toInt() and 0xff
    private fun pid(b: ByteArray, i: Int) = ((u(b, i + 1) and 0x1f) shl 8) or u(b, i + 2)
}
