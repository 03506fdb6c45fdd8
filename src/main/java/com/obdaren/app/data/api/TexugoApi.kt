/*
 * Wraps the app's remote calls in one class. Device activation, manual activation and app
 * configuration go to activationUrl, while profiles, avatars, watch progress and favourites go to
 * profileUrl with an action query parameter. Each method builds a string map or URL, hands it to
 * HttpClient, and decodes the reply with HttpClient.gson into a model class. The deviceId given at
 * construction is sent with all calls except configuração and verificarCódigo, and the profile
 * calls also pass it through the WithDevice helpers. Some methods catch any exception and return
 * false or null, while the rest let network and parsing failures reach the caller.
 */
package com.obdaren.app.data.api

import com.obdaren.app.data.model.ActivationResponse
import com.obdaren.app.data.model.ApiAvatar
import com.obdaren.app.data.model.ApiProfile
import com.obdaren.app.data.model.AppConfigResponse
import com.obdaren.app.data.model.AvatarsResponse
import com.obdaren.app.data.model.ContinueWatchingItem
import com.obdaren.app.data.model.ContinueWatchingResponse
import com.obdaren.app.data.model.PinVerifyResponse
import com.obdaren.app.data.model.ProfileCreateResponse
import com.obdaren.app.data.model.ProfileSelectResponse
import com.obdaren.app.data.model.ProfilesResponse
import com.obdaren.app.data.model.ProgressResponse
import com.obdaren.app.data.model.WatchProgress
import java.net.URLEncoder

/**
 * API do Texugo TV: ativação, perfis, progresso e favoritos
 */
class TexugoApi(
    private val activationUrl: String,
    private val profileUrl: String,
    private val avatarsBase: String,
    private val deviceId: String
) {

    // ============================================================
    // ATIVAÇÃO
    // ============================================================

    suspend fun registrarDispositivo(info: String): Boolean {
        // Any exception from the post yields false. The reply body is never read, so true only
        // means the request completed without throwing.
        return try {
            val body = mapOf(
                "action" to "register",
                "uid" to deviceId,
                "info" to info
            )
            HttpClient.post(activationUrl, body)
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun verificarAtivação(): ActivationResponse {
        val body = mapOf("action" to "check", "uid" to deviceId)
        // Unlike registrarDispositivo, failures here reach the caller, and the reply is decoded
        // straight into ActivationResponse.
        val result = HttpClient.post(activationUrl, body)
        return HttpClient.gson.fromJson(result, ActivationResponse::class.java)
    }

    suspend fun verificarCódigo(código: String): ActivationResponse {
        // Trailing slashes are stripped before the script name is appended, so the path never gets
        // a double slash. The code is form-encoded, so "ab c" is sent as "ab+c".
        val url = "${activationUrl.trimEnd('/')}/codigo.php?codigo=${URLEncoder.encode(código, "UTF-8")}"
        val result = HttpClient.get(url)
        return HttpClient.gson.fromJson(result, ActivationResponse::class.java)
    }

    suspend fun ativarManual(usuario: String, senha: String, códigoRevendedor: String, info: String = ""): ActivationResponse {
        // Credentials and the reseller code go in the post body together with the device uid. info
        // defaults to an empty string when the caller has none.
        val body = mapOf(
            "action" to "activate_manual",
            "uid" to deviceId,
            "usuario" to usuario,
            "senha" to senha,
            "codigo_revendedor" to códigoRevendedor,
            "info" to info
        )
        val result = HttpClient.post(activationUrl, body)
        return HttpClient.gson.fromJson(result, ActivationResponse::class.java)
    }

    suspend fun configuração(): AppConfigResponse {
        // The only activation request that sends just the action, with no device identifier.
        val body = mapOf("action" to "config")
        val result = HttpClient.post(activationUrl, body)
        return HttpClient.gson.fromJson(result, AppConfigResponse::class.java)
    }

    // ============================================================
    // PERFIS
    // ============================================================

    suspend fun listarPerfis(): List<ApiProfile> {
        val url = "$profileUrl?action=profiles&device_id=$deviceId"
        val result = HttpClient.getWithDevice(url, deviceId)
        // A reply whose profiles field is missing or null becomes an empty list, not a null.
        return HttpClient.gson.fromJson(result, ProfilesResponse::class.java).profiles ?: emptyList()
    }

    suspend fun criarPerfil(nome: String, avatarId: String, éKids: Boolean, pin: String?): ProfileCreateResponse {
        val body = mutableMapOf(
            "device_id" to deviceId,
            "name" to nome,
            "avatar_id" to avatarId,
            "is_kids" to if (éKids) "1" else "0"
        )
        // The pin key is left out entirely when pin is null or empty. The kids flag travels as "1"
        // or "0".
        if (!pin.isNullOrEmpty()) body["pin"] = pin
        val url = "$profileUrl?action=profiles"
        val result = HttpClient.postWithDevice(url, body, deviceId)
        return HttpClient.gson.fromJson(result, ProfileCreateResponse::class.java)
    }

    suspend fun editarPerfil(profileId: Int, dados: Map<String, String>): Boolean {
        return try {
            // Copying into a new map leaves the caller's map unchanged. Setting device_id
            // afterwards overrides any device_id the caller put in dados.
            val body = dados.toMutableMap()
            body["device_id"] = deviceId
            val url = "$profileUrl?action=profiles&id=$profileId"
            HttpClient.postWithDevice(url, body, deviceId)
            true
        } catch (e: Exception) { false }
    }

    suspend fun excluirPerfil(profileId: Int): Boolean {
        // The request is a GET on the profiles action with the profile id. true means only that no
        // exception was thrown, because the reply is not inspected.
        return try {
            val url = "$profileUrl?action=profiles&id=$profileId&device_id=$deviceId"
            HttpClient.getWithDevice(url, deviceId)
            true
        } catch (e: Exception) { false }
    }

    suspend fun selecionarPerfil(profileId: Int): ProfileSelectResponse {
        // The profile id travels in the query string and the device identifier in the body.
        val url = "$profileUrl?action=select_profile&id=$profileId"
        val body = mapOf("device_id" to deviceId)
        val result = HttpClient.postWithDevice(url, body, deviceId)
        return HttpClient.gson.fromJson(result, ProfileSelectResponse::class.java)
    }

    suspend fun verificarPin(profileId: Int, pin: String): Boolean {
        val url = "$profileUrl?action=verify_pin&id=$profileId"
        val body = mapOf("pin" to pin, "device_id" to deviceId)
        val result = HttpClient.postWithDevice(url, body, deviceId)
        // Only the valid flag of the decoded reply is returned. A network or parse error throws
        // rather than counting as a wrong pin.
        return HttpClient.gson.fromJson(result, PinVerifyResponse::class.java).valid
    }

    suspend fun listarAvatares(kids: Boolean = false): List<ApiAvatar> {
        // kids=1 is added to the query only when kids is true. Otherwise the parameter is absent,
        // not set to 0.
        val url = if (kids) "$profileUrl?action=avatars&kids=1&device_id=$deviceId" else "$profileUrl?action=avatars&device_id=$deviceId"
        val result = HttpClient.getWithDevice(url, deviceId)
        val avatars = HttpClient.gson.fromJson(result, AvatarsResponse::class.java).avatars ?: emptyList()

        // Sem URL: monta a partir da base; URL relativa: prefixa o host
        return avatars.map { avatar ->
            val avatarUrl = when {
                // With no url, the file name is joined straight onto avatarsBase with no
                // separator, so avatarsBase must end with a slash. For id 7 the result is
                // avatarsBase followed by avatar_7.png.
                avatar.url == null -> "${avatarsBase}avatar_${avatar.id}.png"
                // The http prefix test also matches https, so absolute URLs pass through
                // unchanged. Anything else is treated as a path and appended to a fixed media
                // host, so it needs a leading slash.
                avatar.url.startsWith("http") -> avatar.url
                else -> "https://media.streaming.example${avatar.url}"
            }
            // copy returns new avatar objects with the resolved url. The decoded list itself is
            // not modified.
            avatar.copy(url = avatarUrl)
        }
    }

    // ============================================================
    // CONTINUAR ASSISTINDO
    // ============================================================

    suspend fun continuarAssistindo(profileId: String): List<ContinueWatchingItem> {
        val url = "$profileUrl?action=continue_watching&profile_id=$profileId&device_id=$deviceId"
        val result = HttpClient.getWithDevice(url, deviceId)
        // A missing or null items field becomes an empty list.
        return HttpClient.gson.fromJson(result, ContinueWatchingResponse::class.java).items ?: emptyList()
    }

    /**
     * Position and duration are sent as decimal strings in whatever unit the caller uses, and
     * completed travels as "1" or "0". The reply is ignored, and any failure propagates to the
     * caller.
     */
    suspend fun salvarProgressoVod(profileId: String, vodId: String, posição: Long, duração: Long, nome: String, capa: String, completo: Boolean) {
        val body = mapOf(
            "profile_id" to profileId,
            "vod_id" to vodId,
            "position" to posição.toString(),
            "duration" to duração.toString(),
            "vod_name" to nome,
            "vod_cover" to capa,
            "completed" to if (completo) "1" else "0",
            "device_id" to deviceId
        )
        val url = "$profileUrl?action=vod_progress"
        HttpClient.postWithDevice(url, body, deviceId)
    }

    suspend fun salvarProgressoEpisódio(
        profileId: String, seriesId: String, episodeId: String,
        posição: Long, duração: Long, temporada: Int, episódio: Int,
        nomeSérie: String, capaSérie: String, títuloEpisódio: String, completo: Boolean
    ) {
        // Uses the same encoding as salvarProgressoVod, plus season and episode numbers as strings
        // and the series fields that describe the episode.
        val body = mapOf(
            "profile_id" to profileId,
            "series_id" to seriesId,
            "episode_id" to episodeId,
            "position" to posição.toString(),
            "duration" to duração.toString(),
            "season_num" to temporada.toString(),
            "episode_num" to episódio.toString(),
            "series_name" to nomeSérie,
            "series_cover" to capaSérie,
            "episode_title" to títuloEpisódio,
            "completed" to if (completo) "1" else "0",
            "device_id" to deviceId
        )
        val url = "$profileUrl?action=episode_progress"
        HttpClient.postWithDevice(url, body, deviceId)
    }

    suspend fun buscarProgressoVod(profileId: String, vodId: String): WatchProgress? {
        // Returns null both when the reply carries no progress and when the request or parsing
        // fails, so callers cannot tell the two apart.
        return try {
            val url = "$profileUrl?action=vod_progress&profile_id=$profileId&vod_id=$vodId&device_id=$deviceId"
            val result = HttpClient.getWithDevice(url, deviceId)
            HttpClient.gson.fromJson(result, ProgressResponse::class.java).progress
        } catch (e: Exception) { null }
    }

    suspend fun buscarProgressoEpisódio(profileId: String, episodeId: String): WatchProgress? {
        return try {
            // Looks the progress up by profile and episode id only, without the series id that
            // salvarProgressoEpisódio sends.
            val url = "$profileUrl?action=episode_progress&profile_id=$profileId&episode_id=$episodeId&device_id=$deviceId"
            val result = HttpClient.getWithDevice(url, deviceId)
            HttpClient.gson.fromJson(result, ProgressResponse::class.java).progress
        } catch (e: Exception) { null }
    }

    // ============================================================
    // FAVORITOS
    // ============================================================

    suspend fun adicionarFavorito(profileId: String, tipo: String, contentId: String, nome: String, capa: String) {
        // The content type is passed through exactly as given. A failed post propagates, because
        // nothing is caught here.
        val body = mapOf(
            "profile_id" to profileId,
            "content_type" to tipo,
            "content_id" to contentId,
            "content_name" to nome,
            "content_cover" to capa,
            "device_id" to deviceId
        )
        val url = "$profileUrl?action=favorites"
        HttpClient.postWithDevice(url, body, deviceId)
    }

    suspend fun éFavorito(profileId: String, tipo: String, contentId: String): Boolean {
        return try {
            val url = "$profileUrl?action=is_favorite&profile_id=$profileId&content_type=$tipo&content_id=$contentId&device_id=$deviceId"
            val result = HttpClient.getWithDevice(url, deviceId)
            // The raw reply is checked for the substring "true" rather than decoded, so
            // {"favorite":true} gives true. Any exception gives false.
            result.contains("true")
        } catch (e: Exception) { false }
    }
}
