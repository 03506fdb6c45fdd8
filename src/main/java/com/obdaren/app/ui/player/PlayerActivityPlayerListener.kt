package com.obdaren.app.ui.player

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.atomic.AtomicReference

/**
 * Listener do ExoPlayer criado em [PlayerActivity.criarPlayer] — vive a vida do player.
 */
class PlayerActivityPlayerListener internal constructor(
    private val savedAudioSessionId: AtomicReference<Int?>,
    private val activity: PlayerActivity,
    private val jaIniciou: AtomicReference<Boolean?>,
    private val exo: ExoPlayer
) : Player.Listener {

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        // UNSET is ignored, so savedAudioSessionId keeps the last real id that
        // onRenderedFirstFrame passes to aplicarLoudness.
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) return
        savedAudioSessionId.set(audioSessionId)
        activity.matarFiltrosDaTv(audioSessionId)
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> {
                // Antes do primeiro frame mostra "Carregando...", depois "Reconectando...".
                activity.mostrarLoading(if (jaIniciou.get() == true) "Reconectando..." else "Carregando...")
                // Cancelled again when the player reaches READY or renders its first frame.
                activity.agendarBufferingWatchdog()
            }
            Player.STATE_READY -> {
                // Saiu do buffering: zera as tentativas e, no live, volta a vigiar travamentos.
                activity.cancelarBufferingWatchdog()
                // Reaching READY counts as recovered, so the reconnect counter restarts from zero.
                activity.reconnectAttempts = 0
                if (activity.tipo == "live") activity.agendarStallWatchdog()
            }
            Player.STATE_ENDED -> {
                if (activity.tipo == "live") {
                    // Stream ao vivo não deve terminar — sempre reconecta.
                    try {
                        // Seeks to the default position before preparing again, so the same live
                        // item restarts instead of staying ENDED.
                        exo.seekToDefaultPosition()
                        exo.prepare()
                        exo.playWhenReady = true
                    } catch (_: Exception) {
                        // If the restart throws, the activity's reconnect path takes over.
                        activity.agendarReconexao()
                    }
                } else {
                    activity.onPlaybackTerminou()
                }
            }
        }
    }

    // Primeiro frame renderizado: restaura o volume, aplica o loudness e
    // esconde o loading. No live, agenda o stall watchdog.
    override fun onRenderedFirstFrame() {
        // Set here, so any later BUFFERING shows "Reconectando..." instead of "Carregando...".
        jaIniciou.set(true)
        activity.reconnectAttempts = 0
        activity.cancelarBufferingWatchdog()
        activity.esconderLoading()
        activity.player?.volume = 1f
        // 0 is passed when no session id has been reported yet.
        activity.aplicarLoudness(savedAudioSessionId.get() ?: 0)
        if (activity.tipo == "live") activity.agendarStallWatchdog()
    }

    /**
     * Erro de playback. Falhas de decoder (DECODER_INIT_FAILED, DECODING_FAILED)
     * são tratadas aqui mesmo com um prepare novo; o resto vai pro backoff via
     * [PlayerActivity.agendarReconexao].
     */
    override fun onPlayerError(error: PlaybackException) {
        // Decoder errors prepare again immediately, without the backoff and without touching
        // reconnectAttempts.
        when (error.errorCode) {
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED -> {
                exo.prepare()
                exo.playWhenReady = true
            }
            else -> activity.agendarReconexao()
        }
    }
}
