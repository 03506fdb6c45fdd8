/*
 * Relays one peer's DataChannel events to P2PService. State changes set the peer's ready flag and
 * report the new ready-peer count through the optional onPeerCountChange callback. Each incoming
 * message is passed to handleBinary or handleText depending on its binary flag.
 */
package com.obdaren.app.p2p

import android.util.Log
import kotlin.text.Charsets
import org.webrtc.DataChannel

class PeerDataChannelObserver internal constructor(
    private val peer: P2PService.P2PPeer,
    private val channel: DataChannel
) : DataChannel.Observer {

    override fun onBufferedAmountChange(previousAmount: Long) {}

    override fun onStateChange() {
        Log.i(P2PService.TAG, "dc ${peer.id} state=${channel.state()}")
        when (channel.state()) {
            DataChannel.State.OPEN -> {
                peer.ready = true
                P2PService.onPeerCountChange?.invoke(P2PService.readyPeers())
            }

            // CLOSING and CLOSED both clear ready, so the peer stops counting as soon as shutdown
            // begins; other states leave the flag unchanged.
            DataChannel.State.CLOSED, DataChannel.State.CLOSING -> {
                peer.ready = false
                P2PService.onPeerCountChange?.invoke(P2PService.readyPeers())
            }

            else -> {}
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Copia o conteúdo do buffer e o trata como binário
        // (CHUNK/FRAG) ou como texto UTF-8 (protocolo de texto).
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        if (buffer.binary) {
            P2PService.handleBinary(peer, bytes)
        } else {
            P2PService.handleText(peer, String(bytes, Charsets.UTF_8))
        }
    }
}
