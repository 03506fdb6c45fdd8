/*
 * After the remote answer is applied, adds the ICE candidates queued on the peer and then empties
 * that queue.
 */
package com.obdaren.app.p2p

import org.webrtc.PeerConnection

class RemoteAnswerSdpObserver internal constructor(
    private val peer: P2PService.P2PPeer,
    private val pc: PeerConnection,
) : P2PService.SimpleSdpObserver() {
    override fun onSetSuccess() {
        for (c in peer.pendingIce) pc.addIceCandidate(c)
        peer.pendingIce.clear()
    }
}
