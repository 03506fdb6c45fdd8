package com.obdaren.app.p2p

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.webrtc.DataChannel

/**
 * Envoie un chunk du cache à un peer, fragmenté en paquets de 64 KiB
 * (en-tête texte + données binaires) sur son DataChannel.
 */
internal class SendChunkTask(
    private val peer: P2PService.P2PPeer,
    private val chunkName: String,
    private val streamId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Sérialise les envois vers le même peer.
            peer.sendMutex.withLock {
                val dc = peer.dataChannel ?: return
                val data = P2PService.getChunkFromCache(chunkName, streamId)
                if (data == null) {
                    Log.i(
                        "P2P",
                        "NOT_FOUND -> ${peer.id.take(8)} ${chunkName} (no cache)"
                    )
                    if (dc.state() == DataChannel.State.OPEN) {
                        P2PService.sendText(dc, "NOT_FOUND:$streamId:$chunkName\n")
                    }
                    return
                }

                val totalBytes = data.size
                val totalFrags = (totalBytes + P2PService.FRAGMENT_SIZE - 1) / P2PService.FRAGMENT_SIZE
                Log.i(
                    "P2P",
                    "CHUNK -> ${peer.id.take(8)} $chunkName (${totalBytes} bytes, ${totalFrags} frags, cache=${P2PService.chunkCache.size} chunks/${P2PService.cacheSize / 1024 / 1024}MB)"
                )

                // Fragmenter et envoyer.
                // On respecte le bufferedAmount pour ne pas saturer le SCTP send
                // buffer (on attend avant le prochain fragment).
                for (i in 0 until totalFrags) {
                    // Vérifier que le DataChannel est toujours opérationnel
                    if (dc.state() != DataChannel.State.OPEN) {
                        Log.w(
                            "P2P",
                            "abort send $chunkName frag $i/$totalFrags: dc=${dc.state()}"
                        )
                        return@withLock
                    }
                    // Backpressure : ne pas empiler plus d'1 MB dans le buffer
                    while (dc.bufferedAmount() > P2PService.MAX_SEND_BUFFER) {
                        delay(50)
                        if (dc.state() != DataChannel.State.OPEN) {
                            Log.w(
                                "P2P",
                                "abort send $chunkName during buffer wait: dc=${dc.state()}"
                            )
                            return@withLock
                        }
                    }
                    val offset = i * P2PService.FRAGMENT_SIZE
                    val size = minOf(P2PService.FRAGMENT_SIZE, totalBytes - offset)
                    val header = if (i == 0) {
                        "CHUNK:$streamId:$chunkName:$totalBytes:$totalFrags\n"
                    } else {
                        "FRAG:$streamId:$chunkName:$i\n"
                    }
                    val headerBytes = header.toByteArray()
                    val packet = ByteArray(headerBytes.size + size)
                    System.arraycopy(headerBytes, 0, packet, 0, headerBytes.size)
                    System.arraycopy(data, offset, packet, headerBytes.size, size)
                    P2PService.sendBinary(dc, packet)
                }
            }
        } finally {
            // On garde la garde anti-doublon quelques secondes puis on l'oublie.
            delay(5_000)
            peer.inflightOrRecentSends.remove(chunkName)
        }
    }
}
