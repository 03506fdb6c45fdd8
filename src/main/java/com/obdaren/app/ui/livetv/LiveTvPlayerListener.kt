package com.obdaren.app.ui.livetv

import android.media.audiofx.LoudnessEnhancer
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Listener do mini player de [LiveTvFragment]: aplica o loudness na sessão de áudio e,
 * em erro ou fim do stream ao vivo, prepara de novo (até 3 vezes seguidas sem tocar).
 */
class LiveTvPlayerListener(
    private var stallCount: Int,
    private val fragment: LiveTvFragment,
    private val p: ExoPlayer
) : Player.Listener {

    // Leve boost de volume (+4 dB), como no PlayerActivity
    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) return
        try {
            fragment.miniLoudness?.apply { enabled = false; release() }
            fragment.miniLoudness = LoudnessEnhancer(audioSessionId).apply {
                setTargetGain(400)
                enabled = true
            }
        } catch (_: Exception) {}
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> stallCount = 0
            Player.STATE_ENDED -> reiniciar()  // stream ao vivo não deve terminar
        }
    }

    override fun onPlayerError(error: PlaybackException) = reiniciar()

    private fun reiniciar() {
        if (fragment.player !== p || stallCount >= 3) return
        stallCount++
        p.seekToDefaultPosition()
        p.prepare()
        p.playWhenReady = true
    }
}
