/*
 * Builds the playback URLs and the player_api.php calls for one Xtream account. The three URL
 * builders only join strings and make no request. Each API method goes through `api`, which adds
 * the URL-encoded credentials and the action to one GET sent through HttpClient. Gson then turns
 * the JSON body into model objects, and `lista` turns an array body into a list.
 */
package com.obdaren.app.data.api

import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.data.model.CategoriaEntity
import com.obdaren.app.data.model.FilmeEntity
import com.obdaren.app.data.model.SerieEntity
import com.obdaren.app.data.model.XtreamEpgListing
import com.obdaren.app.data.model.XtreamEpgResposta
import com.obdaren.app.data.model.XtreamSeriesInfo
import java.net.URLEncoder

/**
 * Cliente Xtream Codes de uma conta: URLs de reprodução e a API de player (player_api.php).
 * @property usarTs canal ao vivo em .ts (fluxo direto) em vez de .m3u8 (HLS)
 */
class XtreamApi(
    url: String,
    private val usuario: String,
    private val senha: String,
    private val usarTs: Boolean
) {
    private val base = url.trimEnd('/')

    fun urlCanalAoVivo(streamId: Int) = "$base/live/$usuario/$senha/$streamId.${if (usarTs) "ts" else "m3u8"}"
    fun urlFilme(streamId: Int, ext: String) = "$base/movie/$usuario/$senha/$streamId.$ext"
    fun urlEpisodio(id: String, ext: String) = "$base/series/$usuario/$senha/$id.$ext"

    /**
     * The action is appended as given, after "&action=", so callers can carry extra query
     * parameters inside it, as epgCurto and serieInfo do.
     */
    private suspend fun api(ação: String): String {
        val u = URLEncoder.encode(usuario, "UTF-8")
        val s = URLEncoder.encode(senha, "UTF-8")
        return HttpClient.get("$base/player_api.php?username=$u&password=$s&action=$ação")
    }

    /**
     * Gson gives null for an empty body, and the elvis turns that into an empty list.
     */
    private suspend fun <T> lista(ação: String, classe: Class<Array<T>>): List<T> =
        HttpClient.gson.fromJson(api(ação), classe)?.toList() ?: emptyList()

    suspend fun epgCurto(streamId: String): List<XtreamEpgListing> =
        HttpClient.gson.fromJson(api("get_short_epg&stream_id=$streamId&limit=10"), XtreamEpgResposta::class.java)
            ?.epgListings ?: emptyList()

    suspend fun serieInfo(seriesId: String): XtreamSeriesInfo =
        HttpClient.gson.fromJson(api("get_series_info&series_id=$seriesId"), XtreamSeriesInfo::class.java)

    /** Categorias do tipo "live", "vod" ou "series". */
    suspend fun categorias(tipo: String): List<CategoriaEntity> =
        lista("get_${tipo}_categories", Array<CategoriaEntity>::class.java).map { it.copy(tipo = tipo) }

    suspend fun canais(): List<CanalEntity> = lista("get_live_streams", Array<CanalEntity>::class.java)
    suspend fun filmes(): List<FilmeEntity> = lista("get_vod_streams", Array<FilmeEntity>::class.java)
    suspend fun series(): List<SerieEntity> = lista("get_series", Array<SerieEntity>::class.java)
}
