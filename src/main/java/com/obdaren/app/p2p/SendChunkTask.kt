package com.obdaren.app.p2p

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.webrtc.DataChannel

/**
 * Envia um chunk do cache a um peer, fragmentado em pacotes de 64 KiB
 * (cabeçalho de texto + dados binários) pelo seu DataChannel.
 */
internal class SendChunkTask(
    private val peer: P2PService.P2PPeer,
    private val chunkName: String,
    private val streamId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Serializa os envios para o mesmo peer.
            peer.sendMutex.withLock {
                // These returns leave the whole task, but the finally block still runs.
                val dc = peer.dataChannel ?: return
                val data = P2PService.getChunkFromCache(chunkName, streamId)
                if (data == null) {
                    Log.i(
                        P2PService.TAG,
                        "NOT_FOUND -> ${peer.id.take(8)} ${chunkName} (no cache)"
                    )
                    // NOT_FOUND is sent only on an open channel; otherwise the request goes
                    // unanswered.
                    if (dc.state() == DataChannel.State.OPEN) {
                        P2PService.sendText(dc, "NOT_FOUND:$streamId:$chunkName\n")
                    }
                    return
                }

                val totalBytes = data.size
                // Rounds up. With a 65536-byte FRAGMENT_SIZE, 150000 bytes make 3 fragments:
                // 65536, 65536 and 18928. An empty chunk gives 0 fragments and sends nothing.
                val totalFrags = (totalBytes + P2PService.FRAGMENT_SIZE - 1) / P2PService.FRAGMENT_SIZE
                Log.i(
                    P2PService.TAG,
                    "CHUNK -> ${peer.id.take(8)} $chunkName (${totalBytes} bytes, ${totalFrags} frags, cache=${P2PService.chunkCache.size} chunks/${P2PService.cacheSize / 1024 / 1024}MB)"
                )

                // Fragmenta e envia.
                // Respeita o bufferedAmount para não saturar o buffer de envio do SCTP
                // (espera antes do próximo fragmento).
                for (i in 0 until totalFrags) {
                    // Confere se o DataChannel continua aberto
                    if (dc.state() != DataChannel.State.OPEN) {
                        Log.w(
                            P2PService.TAG,
                            "abort send $chunkName frag $i/$totalFrags: dc=${dc.state()}"
                        )
                        // Stops mid-chunk. Fragments already sent stay sent, and the peer gets no
                        // end notice.
                        return@withLock
                    }
                    // Backpressure: não acumula mais de 1 MB no buffer
                    while (dc.bufferedAmount() > P2PService.MAX_SEND_BUFFER) {
                        delay(50)
                        if (dc.state() != DataChannel.State.OPEN) {
                            Log.w(
                                P2PService.TAG,
                                "abort send $chunkName during buffer wait: dc=${dc.state()}"
                            )
                            return@withLock
                        }
                    }
                    val offset = i * P2PService.FRAGMENT_SIZE
                    val size = minOf(P2PService.FRAGMENT_SIZE, totalBytes - offset)
                    // Only the first packet carries the total size and fragment count. Later ones
                    // carry just their index.
                    val header = if (i == 0) {
                        "CHUNK:$streamId:$chunkName:$totalBytes:$totalFrags\n"
                    } else {
                        "FRAG:$streamId:$chunkName:$i\n"
                    }
                    val headerBytes = header.toByteArray()
                    // Each packet is the header line, ending in "\n", followed by raw bytes, so
                    // the receiver splits at the first newline.
                    val packet = ByteArray(headerBytes.size + size)
                    System.arraycopy(headerBytes, 0, packet, 0, headerBytes.size)
                    System.arraycopy(data, offset, packet, headerBytes.size, size)
                    P2PService.sendBinary(dc, packet)
                }
            }
        } finally {
            // Mantém a guarda contra envio duplicado por alguns segundos e depois a esquece.
            delay(5_000)
            // After a 5 s pause the name leaves inflightOrRecentSends. This runs on every exit
            // path, including NOT_FOUND and aborted sends.
            peer.inflightOrRecentSends.remove(chunkName)
        }
    }
}
