package com.obdaren.app.data.model

import com.google.gson.annotations.SerializedName

// JSON da API de player do Xtream Codes (player_api.php). As entidades do catálogo
// são lidas direto das listas e guardadas no banco local do mesmo jeito.

/** Categoria de `get_live_categories` / `get_vod_categories` / `get_series_categories`: `{"category_id", "category_name"}`; `tipo` ("live" | "vod" | "series") é local. */
data class CategoriaEntity(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
    @SerializedName("tipo") val tipo: String = ""
)

/** Canal de `get_live_streams`: `{"num", "name", "stream_type" ("live" | "radio_streams"), "stream_id", "stream_icon", "category_id"}`. */
data class CanalEntity(
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("num") val num: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_type") val streamType: String? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null
)

/** Filme de `get_vod_streams`: `{"stream_id", "num", "name", "stream_icon", "category_id", "rating", "added", "container_extension", "plot", "year", "genre", "duration"}`. */
data class FilmeEntity(
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("num") val num: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("added") val added: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("year") val year: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("duration") val duration: String? = null
)

/** Série de `get_series`: `{"series_id", "name", "cover", "category_id", "plot", "genre", "rating", "last_modified"}`. */
data class SerieEntity(
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("last_modified") val lastModified: String? = null
)

/** Favorito local do perfil (tipo "channel"...), só no banco do aparelho. */
data class FavoritoEntity(
    val perfilId: String,
    val tipo: String,
    val contentId: String,
    val nome: String,
    val capa: String?
)

/** Resposta de `get_series_info`: `{"info": XtreamSerieDados, "episodes": {"1": [XtreamEpisode], ...}}` (chave = temporada). */
data class XtreamSeriesInfo(
    @SerializedName("info") val info: XtreamSerieDados? = null,
    @SerializedName("episodes") val episodes: Map<String, List<XtreamEpisode>>? = null
)

/** `info` de `get_series_info`: `{"name", "cover", "plot", "rating"}`. */
data class XtreamSerieDados(
    @SerializedName("name") val name: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("rating") val rating: String? = null
)

/** Episódio de `get_series_info`: `{"id", "episode_num", "title", "container_extension", "season", "info": {"movie_image", "duration"}}`. */
data class XtreamEpisode(
    @SerializedName("id") val id: String = "",
    @SerializedName("episode_num") val episodeNum: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("season") val season: Int = 0,
    @SerializedName("info") val info: XtreamEpisodeInfo? = null
)

/** `info` do episódio: `{"movie_image", "duration"}` ("hh:mm:ss"). */
data class XtreamEpisodeInfo(
    @SerializedName("movie_image") val movieImage: String? = null,
    @SerializedName("duration") val duration: String? = null
)

/** Resposta de `get_short_epg`: `{"epg_listings": [XtreamEpgListing]}`. */
data class XtreamEpgResposta(@SerializedName("epg_listings") val epgListings: List<XtreamEpgListing>? = null)

/** Programa do EPG curto: `{"title" (base64), "start" ("yyyy-MM-dd HH:mm:ss"), "start_timestamp", "stop_timestamp"}` (epoch s, em texto). */
data class XtreamEpgListing(
    @SerializedName("title") val title: String? = null,
    @SerializedName("start") val start: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: String? = null,
    @SerializedName("stop_timestamp") val stopTimestamp: String? = null
)
