/*
 * Reconnects the player only when it sits in IDLE, leaving buffering or playing sessions alone.
 */
package com.obdaren.app.ui.player

import androidx.media3.common.Player

/** Player em estado IDLE -> dispara reconexão. */
internal class RedeVoltouCallback(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        val p = activity.player ?: return
        if (p.playbackState == Player.STATE_IDLE) activity.reconectar()
    }
}
