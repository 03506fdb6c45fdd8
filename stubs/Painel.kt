// Stand-in do painel Texugo (panel.example: BuildConfig.ACTIVATION_API `/api/`, PROFILE_API `/api.php`,
// AVATARS_BASE; e as imagens de portal.example, mirror.example, media.streaming.example).
// A ativação é a verificação de licença do app e continua valendo: `register` só regista o aparelho, `check`
// responde "pendente", `activate_manual` e `codigo.php` recusam sempre. Nada aqui ativa um aparelho.
// Perfis, PIN, progresso, "continuar assistindo" e favoritos são reais, em memória, por `device_id`.
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers the panel host from memory. Any .png path on any host routed here gets the same image
 * file. Activation actions never grant activation: register and check answer pendente, and
 * activate_manual and codigo.php always refuse. Profile, PIN, progress, continue-watching and
 * favorite actions keep their data per device id in concurrent maps that last only as long as the
 * JVM, with profile ids taken from one counter shared by all devices.
 */
object Painel {
    private class Perfil(val id: Int, var nome: String, var avatarId: String, var kids: Boolean, var pin: String)
    private class Progresso(val dados: Map<String, String>, val quando: Long = System.nanoTime())
    private class Aparelho {
        var info = ""
        val perfis = ConcurrentHashMap<Int, Perfil>()
        /** "perfil:vod:id" / "perfil:episode:id" → último progresso salvo. */
        val progresso = ConcurrentHashMap<String, Progresso>()
        /** "perfil:tipo:id" → nome. */
        val favoritos = ConcurrentHashMap<String, String>()
    }

    private val aparelhos = ConcurrentHashMap<String, Aparelho>()
    private val proximoPerfil = AtomicInteger(1)
    private val painel get() = Dados.raiz.getAsJsonObject("painel")
    private fun campo(nome: String) = painel.get(nome).asString

    fun tratar(p: Pedido): Resposta = when {
        p.caminho.endsWith(".png") -> Resposta.arquivo("branco.png", "image/png")
        p.host != "panel.example" -> Resposta.texto(404, "não encontrado")
        p.caminho == "/api/codigo.php" -> Resposta.json(recusa())
        p.caminho.trimEnd('/') == "/api" -> ativacao(p.parametros)
        p.caminho == "/api.php" -> perfis(p)
        else -> Resposta.texto(404, "não encontrado")
    }

    // ─── Ativação (licença) ────────────────────────────────────────

    private fun marca() = mapOf("nome" to campo("nome"), "logo" to campo("logo"))
    private fun recusa() = mapOf("success" to false, "status" to "pendente", "message" to campo("mensagem_recusa"), "app" to marca())

    private fun ativacao(q: Map<String, String>): Resposta = Resposta.json(when (q["action"]) {
        "register" -> {
            aparelho(q["uid"] ?: "").info = q["info"] ?: ""
            mapOf("success" to true, "status" to "pendente", "message" to "Dispositivo registrado")
        }
        "check" -> {
            aparelho(q["uid"] ?: "")
            mapOf("success" to false, "status" to "pendente", "message" to campo("mensagem_pendente"), "app" to marca())
        }
        "activate_manual" -> recusa()
        "config" -> mapOf("success" to true, "app_nome" to campo("nome"), "app_logo" to campo("logo"),
            "suporte_telefone" to campo("telefone"), "suporte_whatsapp" to campo("whatsapp"))
        else -> mapOf("success" to false, "message" to "Ação desconhecida")
    })

    private fun aparelho(id: String) = aparelhos.getOrPut(id) { Aparelho() }

    // ─── Perfis, progresso, favoritos ──────────────────────────────

    private fun json(p: Perfil) = mapOf("id" to p.id, "name" to p.nome, "avatar_id" to p.avatarId,
        "avatar_url" to "https://panel.example/avatars/avatar_${p.avatarId}.png", "is_kids" to p.kids, "has_pin" to p.pin.isNotEmpty())

    private fun perfis(p: Pedido): Resposta {
        val q = p.parametros
        val ap = aparelho(q["device_id"] ?: p.cabecalhos["x-device-id"] ?: "")
        val id = q["id"]?.toIntOrNull()
        val perfil = id?.let { ap.perfis[it] }
        val post = p.metodo == "POST"
        val chave = { tipo: String, conteudo: String? -> "${q["profile_id"]}:$tipo:$conteudo" }
        return Resposta.json(when (q["action"]) {
            "profiles" -> when {
                !post && id == null -> mapOf("profiles" to ap.perfis.values.sortedBy { it.id }.map(::json))
                !post -> mapOf("success" to (ap.perfis.remove(id) != null))
                q["name"].isNullOrBlank() && perfil == null -> mapOf("success" to false, "message" to "Nome obrigatório")
                id == null -> {
                    val novo = Perfil(proximoPerfil.getAndIncrement(), q["name"]!!.trim(), q["avatar_id"] ?: "std_1",
                        q["is_kids"] == "1", q["pin"] ?: "")
                    ap.perfis[novo.id] = novo
                    mapOf("success" to true, "id" to novo.id)
                }
                perfil == null -> mapOf("success" to false, "message" to "Perfil não encontrado")
                else -> {
                    q["name"]?.takeIf { it.isNotBlank() }?.let { perfil.nome = it.trim() }
                    q["avatar_id"]?.let { perfil.avatarId = it }
                    q["is_kids"]?.let { perfil.kids = it == "1" }
                    q["pin"]?.let { perfil.pin = it }
                    mapOf("success" to true, "id" to perfil.id)
                }
            }
            "select_profile" -> if (perfil == null) mapOf("success" to false, "message" to "Perfil não encontrado")
                else mapOf("success" to true, "profile" to json(perfil))
            "verify_pin" -> mapOf("valid" to (perfil != null && perfil.pin.isNotEmpty() && perfil.pin == q["pin"]))
            "avatars" -> mapOf("avatars" to Dados.raiz.getAsJsonArray("avatares").map { it.asJsonObject }
                .filter { it.get("kids").asBoolean == (q["kids"] == "1") }
                .map { mapOf("id" to it.get("id").asString, "name" to it.get("name").asString) })
            "vod_progress", "episode_progress" -> {
                val tipo = if (q["action"] == "vod_progress") "vod" else "episode"
                val k = chave(tipo, q[if (tipo == "vod") "vod_id" else "episode_id"])
                if (post) { ap.progresso[k] = Progresso(q); mapOf("success" to true) }
                else mapOf("progress" to ap.progresso[k]?.dados?.let {
                    mapOf("position" to it["position"]!!.toLong(), "duration" to it["duration"]!!.toLong(), "completed" to (it["completed"] == "1"))
                })
            }
            "continue_watching" -> mapOf("items" to ap.progresso.entries
                .filter { it.key.startsWith("${q["profile_id"]}:") && it.value.dados["completed"] != "1" && it.value.dados["position"] != "0" }
                .sortedByDescending { it.value.quando }
                .map { (k, v) ->
                    val d = v.dados
                    if (k.split(':')[1] == "vod") mapOf("id" to d["vod_id"], "type" to "vod", "name" to d["vod_name"], "cover" to d["vod_cover"],
                        "position" to d["position"], "duration" to d["duration"])
                    else mapOf("id" to d["episode_id"], "type" to "episode", "series_id" to d["series_id"], "cover" to d["series_cover"],
                        "name" to "${d["series_name"]} - S${d["season_num"]?.padStart(2, '0')}E${d["episode_num"]?.padStart(2, '0')}",
                        "position" to d["position"], "duration" to d["duration"])
                })
            "favorites" -> {
                if (post) ap.favoritos[chave(q["content_type"] ?: "", q["content_id"])] = q["content_name"] ?: ""
                mapOf("success" to post)
            }
            "is_favorite" -> mapOf("is_favorite" to ap.favoritos.containsKey(chave(q["content_type"] ?: "", q["content_id"])))
            else -> mapOf("success" to false, "message" to "Ação desconhecida")
        })
    }
}
