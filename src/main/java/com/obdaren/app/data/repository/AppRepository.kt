/*
 * Keeps the app's state in the "obdaren" SharedPreferences through property delegates, and builds
 * the panel client and the Xtream clients from that state. Activation stores the account
 * credentials. sincronizarListas reads those credentials, downloads every list and replaces the
 * local catalogue in one call to `banco.substituir`. The profile fields feed the kids and adult
 * category filters, and logout clears the session keys but keeps the device UID and the branding.
 */
package com.obdaren.app.data.repository

import android.content.Context
import android.os.Build
import com.obdaren.app.BuildConfig
import com.obdaren.app.data.api.TexugoApi
import com.obdaren.app.data.api.XtreamApi
import com.obdaren.app.data.model.ActivationResponse
import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.data.model.CategoriaEntity
import com.obdaren.app.data.model.FilmeEntity
import com.obdaren.app.data.model.SerieEntity
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Estado do app (SharedPreferences "obdaren"), API do painel, clientes Xtream e catálogo local.
 */
class AppRepository(context: Context) {

    /**
     * All the delegated and hand-written properties read and write this one preferences file, and
     * each write is committed asynchronously with apply().
     */
    private val prefs = context.getSharedPreferences("obdaren", Context.MODE_PRIVATE)
    /**
     * The application context is used here, which avoids holding on to an Activity passed in as
     * context.
     */
    private val banco = Banco(context.applicationContext)

    /** Texto guardado nas preferências ("" quando ausente). */
    private fun texto(chave: String, padrão: String = "") = object : ReadWriteProperty<Any?, String> {
        // A key that is missing, or that holds null, reads as padrão, so the String properties are
        // never null.
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(chave, null) ?: padrão
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = prefs.edit().putString(chave, value).apply()
    }

    /** Id do aparelho: criado uma vez e mantido mesmo após o logout. */
    val deviceUID: String = prefs.getString("device_uid", null)
        ?: UUID.randomUUID().toString().replace("-", "").take(12).uppercase().also { prefs.edit().putString("device_uid", it).apply() }

    /**
     * The device UID is passed to TexugoApi when the repository is built, so it must already be
     * resolved, and it is declared above this line.
     */
    val texugoApi = TexugoApi(BuildConfig.ACTIVATION_API, BuildConfig.PROFILE_API, BuildConfig.AVATARS_BASE, deviceUID)

    // Ativação e contas Xtream (canais e VOD)
    var statusAtivação by texto("status_ativacao")
    /**
     * The live account and the VOD account are stored apart, although processarAtivação can fill
     * both from the same account.
     */
    var urlCanais by texto("canais_url")
    var usuárioCanais by texto("canais_usuario")
    var senhaCanais by texto("canais_senha")
    var urlVod by texto("vod_url")
    var usuárioVod by texto("vod_usuario")
    var senhaVod by texto("vod_senha")

    // Marca e suporte
    var nomeApp by texto("nome_app", BuildConfig.APP_NAME)
    var logoApp by texto("logo_app")
    var telefoneSuporte by texto("suporte_telefone")
    var whatsappSuporte by texto("suporte_whatsapp")

    // Perfil atual e controle parental
    var perfilAtualId: String?
        get() = prefs.getString("perfil_atual_id", null)
        set(v) = prefs.edit().putString("perfil_atual_id", v).apply()
    /**
     * This flag is read by filtrarCategorias on every call, so switching profiles changes what the
     * filter lets through straight away.
     */
    var perfilAtualÉKids: Boolean
        get() = prefs.getBoolean("perfil_atual_kids", false)
        set(v) = prefs.edit().putBoolean("perfil_atual_kids", v).apply()
    /**
     * The profile JSON is stored as a plain string, and setting it to null stores null, which
     * reads back as null.
     */
    var perfilAtualJson: String?
        get() = prefs.getString("perfil_atual_json", null)
        set(v) = prefs.edit().putString("perfil_atual_json", v).apply()
    var pinAdulto by texto("pin_adulto")

    /**
     * An account counts as present only when both its URL and its user are non-empty. The password
     * is not checked.
     */
    val temCanais get() = urlCanais.isNotEmpty() && usuárioCanais.isNotEmpty()
    val temVod get() = urlVod.isNotEmpty() && usuárioVod.isNotEmpty()
    val estáLogado get() = temCanais || temVod

    /**
     * A new client is built on each access, so changes to the credentials or to the "use_ts"
     * preference take effect on the next call.
     */
    val xtreamCanais get() = XtreamApi(urlCanais, usuárioCanais, senhaCanais, prefs.getBoolean("use_ts", false))
    /**
     * usarTs is always false here, and that flag only affects live URLs.
     */
    val xtreamVod get() = XtreamApi(urlVod, usuárioVod, senhaVod, false)

    // Catálogo local
    val canais = CanaisDao(banco)
    val filmes = FilmesDao(banco)
    val series = SeriesDao(banco)
    val categorias = CategoriasDao(banco)
    val favoritos = FavoritosDao(banco)

    // ============================================================
    // ATIVAÇÃO E MARCA
    // ============================================================

    suspend fun registrarDispositivo() = texugoApi.registrarDispositivo(infoDispositivo())

    /**
     * Both this call and ativarManual go through TexugoApi, which was built with the device UID.
     */
    suspend fun verificarAtivação() = texugoApi.verificarAtivação()

    suspend fun ativarManual(usuario: String, senha: String, código: String) =
        texugoApi.ativarManual(usuario, senha, código, infoDispositivo())

    /** Guarda as contas da resposta; true só quando o status é "ativo". */
    fun processarAtivação(resp: ActivationResponse): Boolean {
        // Any status other than "ativo" leaves the stored accounts untouched.
        if (resp.status != "ativo") return false
        statusAtivação = "ativo"
        // If the response has no vod account, the canais account is also written into the VOD
        // fields. Missing fields in that account are stored as "".
        resp.canais?.let { urlCanais = it.url ?: ""; usuárioCanais = it.usuario ?: ""; senhaCanais = it.senha ?: "" }
        (resp.vod ?: resp.canais)?.let { urlVod = it.url ?: ""; usuárioVod = it.usuario ?: ""; senhaVod = it.senha ?: "" }
        return true
    }

    /** Atualiza nome, logo e contatos com a configuração do painel. */
    suspend fun atualizarBranding(): Boolean {
        // When `success` is false, nothing is written and the previous branding stays.
        val c = texugoApi.configuração()
        if (!c.success) return false
        // An empty name or logo from the panel keeps the stored value. The phone and WhatsApp
        // fields below, however, are overwritten by any non-null value, even "".
        c.appNome?.takeIf { it.isNotEmpty() }?.let { nomeApp = it }
        c.appLogo?.takeIf { it.isNotEmpty() }?.let { logoApp = it }
        c.suporteTelefone?.let { telefoneSuporte = it }
        c.suporteWhatsapp?.let { whatsappSuporte = it }
        return true
    }

    /**
     * The result looks like "<maker> <model> | Android <release> | <app name> <version>".
     */
    private fun infoDispositivo() =
        "${Build.MANUFACTURER} ${Build.MODEL} | Android ${Build.VERSION.RELEASE} | ${BuildConfig.APP_NAME} ${BuildConfig.VERSION_NAME}"

    // ============================================================
    // LISTAS
    // ============================================================

    /** Baixa categorias e listas das contas e troca o catálogo local. */
    suspend fun sincronizarListas() {
        // Each list stays empty when its account is missing. The catalogue is still replaced in
        // that case, so the lists of a missing account end up empty.
        val cats = mutableListOf<CategoriaEntity>()
        var canais = emptyList<CanalEntity>()
        var filmes = emptyList<FilmeEntity>()
        var series = emptyList<SerieEntity>()
        // The downloads run one after another. If any of them throws, the exception escapes before
        // substituir, and both the old catalogue and the sync time stay as they were.
        if (temCanais) xtreamCanais.let { x -> cats += x.categorias("live"); canais = x.canais() }
        if (temVod) xtreamVod.let { x ->
            cats += x.categorias("vod"); filmes = x.filmes()
            cats += x.categorias("series"); series = x.series()
        }
        // The database replacement runs on the IO dispatcher. The network calls above already move
        // to IO inside HttpClient.
        withContext(Dispatchers.IO) { banco.substituir(cats, canais, filmes, series) }
        // This timestamp drives precisaSincronizar. The threshold there is 12 × 3,600,000 =
        // 43,200,000 ms, and a missing key reads as 0, so a fresh install always needs a sync.
        prefs.edit().putLong("ultima_sincronizacao", System.currentTimeMillis()).apply()
    }

    /** Listas com mais de 12 h. */
    fun precisaSincronizar() = System.currentTimeMillis() - prefs.getLong("ultima_sincronizacao", 0) > 12 * 3600_000L

    /**
     * Matching is by substring of the lowercased name. For example, "Desenhos Animados" becomes
     * "desenhos animados", which contains "desenho", so it is a kids category.
     */
    fun éCategoriaKids(nome: String) = nome.lowercase().let { n -> KIDS.any { it in n } }
    fun éCategoriaAdulta(nome: String) = nome.lowercase().let { n -> ADULTO.any { it in n } }

    /** Perfil kids só vê categorias kids. */
    fun filtrarCategorias(lista: List<CategoriaEntity>) =
        if (perfilAtualÉKids) lista.filter { éCategoriaKids(it.categoryName) } else lista

    /** Encerra a sessão (ativação, contas, perfil); o UID do aparelho fica. */
    fun logout() {
        // device_uid, the branding, the support contacts, pin_adulto and use_ts are not in this
        // list, so they survive logout.
        prefs.edit().apply {
            for (k in listOf("status_ativacao", "canais_url", "canais_usuario", "canais_senha", "vod_url", "vod_usuario", "vod_senha",
                "perfil_atual_id", "perfil_atual_kids", "perfil_atual_json", "ultima_sincronizacao")) remove(k)
        }.apply()
    }

    /**
     * Because matching is by substring, "adult" already matches every name that contains "adulto".
     */
    companion object {
        private val KIDS = listOf("kids", "infantil", "desenho", "criança", "crianca")
        private val ADULTO = listOf("adulto", "adult", "xxx", "+18", "18+")
    }
}
