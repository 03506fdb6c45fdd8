package com.obdaren.app.data.api

import com.google.gson.Gson
import com.obdaren.app.net.DohHttp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/**
 * Chamadas HTTP do app (painel e Xtream) sobre o cliente com DoH.
 * Envia o User-Agent e o id do app; o corpo dos POSTs vai como formulário.
 * Resposta fora de 2xx lança IOException.
 */
object HttpClient {
    /** Id do app, enviado no cabeçalho X-App-Id (a MainActivity define). */
    var appId = ""
    var USER_AGENT = "Obdaren/1.0"
    val gson = Gson()

    suspend fun get(url: String): String = executar(Request.Builder().url(url))

    suspend fun post(url: String, fields: Map<String, String>): String =
        executar(Request.Builder().url(url).post(formulario(fields)))

    /** GET com o id do aparelho no cabeçalho X-Device-Id. */
    suspend fun getWithDevice(url: String, deviceId: String): String =
        executar(Request.Builder().url(url).header("X-Device-Id", deviceId))

    /** POST de formulário com o id do aparelho no cabeçalho X-Device-Id. */
    suspend fun postWithDevice(url: String, fields: Map<String, String>, deviceId: String): String =
        executar(Request.Builder().url(url).post(formulario(fields)).header("X-Device-Id", deviceId))

    private fun formulario(fields: Map<String, String>) =
        FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()

    private suspend fun executar(req: Request.Builder): String = withContext(Dispatchers.IO) {
        req.header("User-Agent", USER_AGENT)
        if (appId.isNotEmpty()) req.header("X-App-Id", appId)
        DohHttp.client.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body?.string() ?: ""
        }
    }
}
