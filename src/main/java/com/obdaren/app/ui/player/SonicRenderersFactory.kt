/*
 * Builds the player's audio renderers so that decoded audio always passes through the given Sonic
 * processor. It adds one MediaCodec audio renderer whose sink is a new DefaultAudioSink that
 * carries that processor. The incoming audioSink parameter is ignored.
 */
package com.obdaren.app.ui.player

import android.content.Context
import android.os.Handler

import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

import java.util.ArrayList

/**
 * RenderersFactory que injeta o [SonicAudioProcessor] na cadeia de áudio,
 * construindo o `DefaultAudioSink` diretamente via `DefaultAudioSink.Builder`
 * em vez de usar o sink recebido.
 */
class SonicRenderersFactory internal constructor(
    context: Context,
    private val sonicProcessor: SonicAudioProcessor
) : DefaultRenderersFactory(context) {

    /**
     * Does not call super, so none of the default or extension audio renderers are added, whatever
     * extensionRendererMode says.
     */
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>
    ) {
        // The sink holds the same sonicProcessor instance, so settings that any holder of that
        // object changes take effect in this sink.
        val sink = DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf(sonicProcessor))
            .build()
        // Adds exactly one renderer and forwards eventHandler and eventListener, so audio events
        // still reach the player.
        out.add(
            MediaCodecAudioRenderer(
                context,
                mediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                sink
            )
        )
    }
}
