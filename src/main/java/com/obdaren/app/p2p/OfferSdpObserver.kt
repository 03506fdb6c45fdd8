/*
 * Once a local offer is created, sets it as the local description and sends it over signaling to
 * the other peer as an offer message carrying its SDP text.
 */
package com.obdaren.app.p2p

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class OfferSdpObserver internal constructor(
    private val pc: PeerConnection,
    private val otherId: String,
) : P2PService.SimpleSdpObserver() {
    override fun onCreateSuccess(desc: SessionDescription) {
        pc.setLocalDescription(P2PService.SimpleSdpObserver(), desc)
        P2PService.sendSignaling(
            mapOf(
                "type" to "offer",
                "target_peer_id" to otherId,
                "sdp" to desc.description,
            )
        )
    }
}
