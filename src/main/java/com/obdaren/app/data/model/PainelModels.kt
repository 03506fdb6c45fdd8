package com.obdaren.app.data.model

import com.google.gson.annotations.SerializedName

// Respostas do painel (ACTIVATION_API / PROFILE_API), lidas pela TexugoApi.

/**
 * Resposta de `action=check`, `activate_manual` e `codigo.php`:
 * `{"success", "status" ("ativo" | "pendente" | "bloqueado" | "not_found"...), "message",
 *   "app": {"nome", "logo"}, "canais": {"url", "usuario", "senha"}, "vod": {"url", "usuario", "senha"}}`.
 * `canais`/`vod` (contas Xtream) só vêm com o status "ativo"; sem `vod`, a conta de `canais` serve aos dois.
 */
data class ActivationResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("app") val app: AppInfo? = null,
    @SerializedName("canais") val canais: XtreamConta? = null,
    @SerializedName("vod") val vod: XtreamConta? = null
)

/** Marca do app na ativação: `{"nome", "logo"}`. */
data class AppInfo(
    @SerializedName("nome") val nome: String? = null,
    @SerializedName("logo") val logo: String? = null
)

/** Conta Xtream entregue pela ativação: `{"url", "usuario", "senha"}`. */
data class XtreamConta(
    @SerializedName("url") val url: String? = null,
    @SerializedName("usuario") val usuario: String? = null,
    @SerializedName("senha") val senha: String? = null
)

/** Resposta de `action=config`: `{"success", "app_nome", "app_logo", "suporte_telefone", "suporte_whatsapp"}`. */
data class AppConfigResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("app_nome") val appNome: String? = null,
    @SerializedName("app_logo") val appLogo: String? = null,
    @SerializedName("suporte_telefone") val suporteTelefone: String? = null,
    @SerializedName("suporte_whatsapp") val suporteWhatsapp: String? = null
)

/** Perfil do painel: `{"id", "name", "avatar_id", "avatar_url", "is_kids", "has_pin"}`. */
data class ApiProfile(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("avatar_id") val avatarId: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_kids") val isKids: Boolean = false,
    @SerializedName("has_pin") val hasPin: Boolean = false
)

/** Resposta de GET `action=profiles`: `{"profiles": [ApiProfile]}`. */
data class ProfilesResponse(@SerializedName("profiles") val profiles: List<ApiProfile>? = null)

/** Resposta de POST `action=profiles` (criar): `{"success", "id"}`. */
data class ProfileCreateResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("id") val id: Int? = null
)

/** Resposta de `action=select_profile`: `{"success", "profile": ApiProfile}`. */
data class ProfileSelectResponse(@SerializedName("profile") val profile: ApiProfile? = null)

/** Resposta de `action=verify_pin`: `{"valid": true|false}`. */
data class PinVerifyResponse(@SerializedName("valid") val valid: Boolean = false)

/** Avatar: `{"id", "url"}` (url absoluta, relativa ou ausente). */
data class ApiAvatar(
    @SerializedName("id") val id: String = "",
    @SerializedName("url") val url: String? = null
)

/** Resposta de `action=avatars`: `{"avatars": [ApiAvatar]}`. */
data class AvatarsResponse(@SerializedName("avatars") val avatars: List<ApiAvatar>? = null)

/** Item de "continuar assistindo": `{"id", "type" ("vod" | "episode"), "name", "cover", "series_id"}`. */
data class ContinueWatchingItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("type") val type: String? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("series_id") val seriesId: String? = null
)

/** Resposta de `action=continue_watching`: `{"items": [ContinueWatchingItem]}`. */
data class ContinueWatchingResponse(@SerializedName("items") val items: List<ContinueWatchingItem>? = null)

/** Progresso salvo, em segundos: `{"position", "duration"}`. */
data class WatchProgress(
    @SerializedName("position") val position: Long = 0,
    @SerializedName("duration") val duration: Long = 0
)

/** Resposta de GET `action=vod_progress` / `episode_progress`: `{"progress": WatchProgress | null}`. */
data class ProgressResponse(@SerializedName("progress") val progress: WatchProgress? = null)
