/*
 * Runs a local HTTP server on a port picked by the system (port 0) that answers health checks and
 * returns cached chunks by name. start() records the bound port, which the health response echoes;
 * serve() routes by path and method, and serveChunk reads from the shared P2PService cache.
 */
package com.obdaren.app.p2p

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream

/**
 * Servidor HTTP local (NanoHTTPD) que fornece chunks do cache P2P
 * (GET /chunk/<source>/<name>) e um endpoint de saúde (GET /health).
 */
class P2PHttpServer : NanoHTTPD(0) {

    private var actualPort: Int = 0

    fun getActualPort(): Int = actualPort

    override fun start() {
        super.start()
        // actualPort stays 0 until start has run, so health responses sent before that report port
        // 0.
        actualPort = listeningPort
        Log.i(TAG, "started on port $actualPort")
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        return when {
            uri == "/health" -> newFixedLengthResponse(
                Response.Status.OK, "application/json",
                """{"status":"ok","port":$actualPort}"""
            )
            // Only GET is served; any other method on /chunk/ falls through to 404.
            uri.startsWith("/chunk/") && session.method == Method.GET -> serveChunk(uri)
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
        }
    }

    private fun serveChunk(uri: String): Response {
        // /chunk/<source>/<name>
        val parts = uri.removePrefix("/chunk/").split("/", limit = 2)
        if (parts.size != 2) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "bad path")
        }
        val name = parts[1]
        val data = P2PService.getCachedChunkBlocking(name) ?: return newFixedLengthResponse(
            Response.Status.NOT_FOUND, "text/plain", "miss"
        )
        val res = newFixedLengthResponse(
            Response.Status.OK, "application/octet-stream",
            ByteArrayInputStream(data), data.size.toLong()
        )
        res.addHeader("X-Cache-Source", "p2p-http")
        // Lets pages from any origin read the chunk bytes.
        res.addHeader("Access-Control-Allow-Origin", "*")
        return res
    }

    companion object {
        private const val TAG = "P2PHttpServer"
    }
}
