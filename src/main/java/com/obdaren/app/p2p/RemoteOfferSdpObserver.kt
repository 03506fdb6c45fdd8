/*
 * After a remote offer is applied, creates an answer and sets it as the local description. It
 * sends the answer back to the offering peer over signaling, then flushes the peer's queued ICE
 * candidates.
 */
package com.obdaren.app.p2p

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class RemoteOfferSdpObserver internal constructor(
    private val pc: PeerConnection,
    private val fromPeerId: String,
    private val peer: P2PService.P2PPeer,
) : P2PService.SimpleSdpObserver() {
    override fun onSetSuccess() {
        pc.createAnswer(
            object : P2PService.SimpleSdpObserver() {
                override fun onCreateSuccess(desc: SessionDescription) {
                    pc.setLocalDescription(P2PService.SimpleSdpObserver(), desc)
                    P2PService.sendSignaling(
                        mapOf(
                            "type" to "answer",
                            "target_peer_id" to fromPeerId,
                            "sdp" to desc.description,
                        )
                    )
                    // Queued candidates are added only after the remote offer was applied and the
                    // answer was created. They are then cleared so none is added twice.
                    for (c in peer.pendingIce) pc.addIceCandidate(c)
                    peer.pendingIce.clear()
                }
            },
            MediaConstraints(),
        )
    }
}
