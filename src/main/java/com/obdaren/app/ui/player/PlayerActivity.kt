/*
 * Runs live channels and VOD or series episodes in one full-screen ExoPlayer activity, driven by a
 * TV remote or by touch. onCreate builds the player and starts the intent URL at once, then posts
 * the live or VOD overlay setup and the registration of the lifecycle callbacks. tocarUrl picks an
 * HLS, TS or progressive source by URL, always reading through P2PDataSource; for live HLS it
 * first joins a P2P stream and may set a live offset from a sync result. Recovery goes through
 * agendarReconexao and reconectar, fed by a stall watchdog and a buffering watchdog. Every timer
 * shares one main-thread Handler, which onDestroy clears before it releases the player.
 */
package com.obdaren.app.ui.player

import android.content.Context
import android.content.Intent
import android.media.audiofx.BassBoost
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.PlayerView
import com.obdaren.app.R
import com.obdaren.app.data.api.HttpClient
import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.data.model.FavoritoEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.net.DohHttp
import com.obdaren.app.p2p.P2PDataSource
import com.obdaren.app.p2p.P2PService
import com.obdaren.app.util.InputDebouncer
import com.obdaren.app.util.TvKeys
import com.obdaren.app.util.TvLifecycleHelper
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PlayerActivity : AppCompatActivity() {

    /**
     * Intent extra keys; criarIntent fills only URL, title, type and stream id, so the category,
     * next-episode, series and VOD keys read further down must be put on the intent separately.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TYPE = "type"
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_CATEGORY_ID = "category_id"
        const val EXTRA_NEXT_EP_URL = "next_ep_url"
        const val EXTRA_NEXT_EP_TITLE = "next_ep_title"
        const val EXTRA_NEXT_EP_ID = "next_ep_id"
        const val EXTRA_NEXT_EP_NUM = "next_ep_num"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SEASON_NUM = "season_num"
        const val EXTRA_EPISODE_ID = "episode_id"
        const val EXTRA_EPISODE_NUM = "episode_num"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_COVER = "series_cover"
        const val EXTRA_EPISODE_TITLE = "episode_title"
        const val EXTRA_VOD_ID = "vod_id"
        const val EXTRA_VOD_NAME = "vod_name"
        const val EXTRA_VOD_COVER = "vod_cover"

        /**
         * streamId defaults to 0; setupLive searches the channel list for it and falls back to
         * index 0 when no channel matches.
         */
        fun criarIntent(context: Context, url: String, titulo: String, tipo: String, streamId: Int = 0) =
            Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, titulo)
                putExtra(EXTRA_TYPE, tipo)
                putExtra(EXTRA_STREAM_ID, streamId)
            }
    }

    /**
     * Nullable because reconectar releases and recreates the player; every use goes through a null
     * check or a safe call.
     */
    internal var player: ExoPlayer? = null

    internal lateinit var repo: AppRepository
    private lateinit var playerView: PlayerView
    private val handler = Handler(Looper.getMainLooper())

    /**
     * "live" selects the live overlay and channel keys, and any other value gets the VOD overlay
     * and keys; several steps (touch focus, back-press area handling, seek after reconnect, save
     * in onStop) test for exactly "vod", so a third value gets the VOD UI without them.
     */
    internal var tipo = "live"
    private var urlAtual = ""
    /**
     * Grows by one per scheduled reconnect; it sets the backoff delay in agendarReconexao and, at
     * 3 or more, makes reconectar rebuild the player.
     */
    internal var reconnectAttempts = 0
    private var canais: List<CanalEntity> = emptyList()
    /**
     * Index into canais; trocarCanal wraps it around both ends of the list.
     */
    private var canalIndex = 0
    private var overlayVisivel = false
    /**
     * The handlers keep it within 0..4, and the lower and upper ends are allowed only while the
     * previous or next episode button is visible.
     */
    private var vodFocus: Int = 2  // 0=prev_ep, 1=rew, 2=play, 3=fwd, 4=next_ep

    private lateinit var liveTop: View
    private lateinit var overlayLive: View
    private lateinit var overlayVodTop: View
    private lateinit var overlayVodBottom: View
    private lateinit var overlayLoading: TextView
    private lateinit var modalNextEp: View
    private lateinit var liveCanalNum: TextView
    private lateinit var liveCanalNome: TextView
    private lateinit var liveCanalNome2: TextView
    private lateinit var liveEpgAtual: TextView
    private lateinit var liveEpgProximo: TextView
    private lateinit var vodTitulo: TextView
    private lateinit var vodProgressFill: View
    private lateinit var vodBtnRew: TextView
    private lateinit var vodBtnPlay: TextView
    private lateinit var vodBtnFwd: TextView
    private lateinit var vodTempo: TextView

    /**
     * Must run after setContentView, since every lookup reads the inflated layout; the
     * next-episode views declared below are also bound here.
     */
    private fun bindViews() {
        liveTop = findViewById(R.id.live_top)
        overlayLive = findViewById(R.id.overlay_live)
        overlayVodTop = findViewById(R.id.overlay_vod_top)
        overlayVodBottom = findViewById(R.id.overlay_vod_bottom)
        overlayLoading = findViewById(R.id.overlay_loading)
        modalNextEp = findViewById(R.id.modal_next_ep)
        liveCanalNum = findViewById(R.id.live_canal_num)
        liveCanalNome = findViewById(R.id.live_canal_nome)
        liveCanalNome2 = findViewById(R.id.live_canal_nome2)
        liveEpgAtual = findViewById(R.id.live_epg_atual)
        liveEpgProximo = findViewById(R.id.live_epg_proximo)
        vodTitulo = findViewById(R.id.vod_titulo)
        vodProgressFill = findViewById(R.id.vod_progress_fill)
        vodBtnRew = findViewById(R.id.vod_btn_rew)
        vodBtnPlay = findViewById(R.id.vod_btn_play)
        vodBtnFwd = findViewById(R.id.vod_btn_fwd)
        vodTempo = findViewById(R.id.vod_tempo)
        nextEpTitulo = findViewById(R.id.next_ep_titulo)
        nextEpCountdown = findViewById(R.id.next_ep_countdown)
        nextEpBtnPlay = findViewById(R.id.next_ep_btn_play)
        nextEpBtnCancel = findViewById(R.id.next_ep_btn_cancel)
    }
    private lateinit var nextEpTitulo: TextView
    private lateinit var nextEpCountdown: TextView
    private lateinit var nextEpBtnPlay: TextView
    private lateinit var nextEpBtnCancel: TextView

    private var nextEpFocus = 0  // 0=play, 1=cancel
    private var nextEpVisivel = false
    /**
     * Once true it stays true for the rest of the activity, even after reproduzirProximo moves to
     * the next episode.
     */
    private var nextEpCancelado = false  // fechado: o timer não reabre o aviso
    private var nextEpTimer: CountDownTimer? = null

    /**
     * A single instance, so removeCallbacks in agendarReconexao can drop a pending reconnect
     * before another is posted.
     */
    private val reconnectRunnable = Runnable { reconectar() }

    /**
     * The two watchdog runnables are kept so their cancel methods can remove exactly the copy that
     * is pending.
     */
    private var bufferingWatchdog: Runnable? = null
    private var stallRunnable: Runnable? = null
    /**
     * Last observed position and the wall-clock time it last changed; the stall watchdog compares
     * against both.
     */
    private var lastPlaybackPos: Long = 0L
    private var lastPlaybackTime: Long = 0L
    private var loudnessEnhancer: LoudnessEnhancer? = null

    private var tvLifecycle: TvLifecycleHelper? = null
    /**
     * Stays 0 until the first onPause, which lets onResume tell a real return from the first
     * resume after creation.
     */
    private var ultimoPause: Long = 0L

    /**
     * -1 means no scrub is in progress; isScrubbing and comitarScrub both test the sign.
     */
    private var scrubBaseMs: Long = -1L           // posição base ao iniciar um sequence de seek
    private var pendingSeekOffsetMs: Long = 0L    // acumulado aplicado durante o scrub
    /**
     * One instance, so every scrub key press can remove the pending commit and post it again.
     */
    private val commitScrubRunnable = Runnable { comitarScrub() }

    /**
     * Self-rescheduling loop started only from setupVod; while playing with a known duration it
     * redraws the progress bar, saves progress now and then, and opens the next-episode prompt
     * near the end.
     */
    private val tempoRunnable = object : Runnable {
        override fun run() {
            // Stops the loop once the activity is finishing, so nothing is reposted.
            if (isFinishing) return
            // While reconectar is rebuilding the player this keeps the loop alive without touching
            // any views.
            val p = player ?: run { handler.postDelayed(this, if (overlayVisivel) 1_000 else 10_000); return }
            if (p.isPlaying) {
                val atual = p.currentPosition / 1000
                // Before the duration is known, duration is C.TIME_UNSET (negative); coercing it
                // to 0 skips the whole body until the real length arrives.
                val duracao = p.duration.coerceAtLeast(0L) / 1000
                if (duracao > 0) {
                    if (overlayVisivel && !isScrubbing()) {
                        // At 600 s out of 2400 s the fraction is 0.25, so the fill gets a quarter
                        // of its parent's width; while a scrub is pending the scrub preview is
                        // left on screen.
                        val frac = (atual.toFloat() / duracao).coerceIn(0f, 1f)
                        vodProgressFill.let { bar ->
                            (bar.parent as? View)?.let { parent ->
                                bar.layoutParams = bar.layoutParams.also { it.width = (parent.width * frac).toInt() }
                            }
                        }
                        vodTempo.text = "${formatarTempo(atual)} / ${formatarTempo(duracao)}"
                    }

                    // Salva progresso a cada 30s, mesmo com overlay escondido
                    if (atual > 60 && System.currentTimeMillis() - ultimoSave > 30_000) {
                        // Reached only after the first 60 seconds and at least 30 s after the
                        // previous save; ultimoSave starts at 0, so the first eligible tick saves
                        // right away.
                        ultimoSave = System.currentTimeMillis()
                        salvarProgresso(completo = false)
                    }

                    // Mostra o aviso de próximo episódio nos últimos 20s
                    val restantes = duracao - atual
                    // With 2400 s total and 2385 s played, restantes is 15 and the prompt opens;
                    // the 20-second window is twice the 10-second tick used when the overlay is
                    // hidden, so a tick should land inside it.
                    if (restantes in 1..20 && !nextEpVisivel && !nextEpCancelado && temProximoEpisodio()) {
                        mostrarNextEpisode()
                    }
                }
            }
            // Atualiza a cada 1s com overlay visível, senão a cada 10s
            handler.postDelayed(this, if (overlayVisivel) 1_000 else 10_000)
        }
    }

    /**
     * Wall-clock time of the last periodic save made by tempoRunnable.
     */
    private var ultimoSave = 0L

    /**
     * One instance, so agendarEsconderOverlay can push the pending hide back on every key press.
     */
    private val hideRunnable = Runnable {
        esconderOverlay()
    }

    /**
     * Order matters here: the views and intent extras are ready before the player is built, and
     * the overlay setup waits until playback has started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remove o fundo da janela
        window.setBackgroundDrawable(null)

        // Hides the bars before the layout is set, so the content is laid out full screen from the
        // start.
        hideSystemUI()
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)

        repo = AppRepository(this)
        bindViews()
        playerView = findViewById(R.id.player_view)
        tipo = intent.getStringExtra(EXTRA_TYPE) ?: "live"
        urlAtual = intent.getStringExtra(EXTRA_URL) ?: ""
        val titulo = intent.getStringExtra(EXTRA_TITLE) ?: ""

        // Touch no player: mostra overlay
        playerView.setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_UP) {
                if (overlayVisivel) esconderOverlay()
                else { mostrarOverlay(); if (tipo == "vod") { vodArea = 1; atualizarVodAreaFocus() } }
            }
            // Returning true consumes every touch event, so PlayerView never handles taps itself;
            // an ACTION_UP toggles this overlay, and for VOD it also focuses the progress area.
            true
        }

        // Must come before tocarUrl, because tocarUrl returns early while player is null.
        criarPlayer()
        tocarUrl(urlAtual)

        // Restante da UI é configurado depois que o player já foi iniciado
        handler.post {
            // Runs on a later pass of the main loop, after onCreate has returned, so the live or
            // VOD setup and the lifecycle helper start with playback already loading.
            if (tipo == "live") setupLive(titulo) else setupVod(titulo)
            tvLifecycle = TvLifecycleHelper(this).also { helper ->
                helper.register(
                    TelaLigadaCallback(this),
                    RedeVoltouCallback(this),
                    RedePerdidaCallback(this)
                )
            }
            mostrarOverlay()
        }
    }

    /**
     * Sticky immersive mode: a swipe shows the bars for a short time, and they hide again without
     * the app doing anything.
     */
    private fun hideSystemUI() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Takes the last path segment up to its first dot, so a path ending in /12345.m3u8 gives
     * "12345"; a missing path or a blank segment gives null.
     */
    private fun extrairStreamId(url: String): String? {
        val path = Uri.parse(url).path ?: return null
        val segment = path.substringAfterLast('/').substringBefore('.')
        return segment.takeIf { it.isNotBlank() }
    }

    /**
     * Builds a new OkHttp-backed factory on every call, on top of the DohHttp client, with the app
     * user agent and a keep-alive header.
     */
    private fun httpFactory(): HttpDataSource.Factory =
        OkHttpDataSource.Factory(DohHttp.client)
            .setUserAgent(HttpClient.USER_AGENT)
            .setDefaultRequestProperties(mapOf("Connection" to "keep-alive"))

    /**
     * Called from onCreate and again from reconectar after the old player is released; each call
     * builds a fresh load control, track selector and listener state.
     */
    private fun criarPlayer() {
        // Playback starts once 1.5 s is buffered, resumes after a rebuffer at 3 s, and the buffer
        // is held between 5 s and 60 s; a back buffer of 0 keeps nothing behind the playhead, and
        // time thresholds win over the byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5_000,   // buffer mínimo
                60_000,  // buffer máximo
                1_500,   // buffer necessário para iniciar a reprodução
                3_000    // buffer necessário para retomar após rebuffer
            )
            .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
            .setBackBuffer(0, false)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // The Sonic processor resamples output to 48 kHz and is passed into the renderers factory.
        val sonic = SonicAudioProcessor().apply {
            setOutputSampleRateHz(48_000)
        }
        val renderersFactory = SonicRenderersFactory(this, sonic).apply {
            // With decoder fallback on, if a decoder fails to initialize the renderer tries the
            // next decoder that supports the format.
            setEnableDecoderFallback(true)
        }
        val trackSelector = DefaultTrackSelector(this)
        // Tunneling is off, Portuguese audio is preferred and adaptive switching may cross MIME
        // types; the second setParameters call builds on these values and also turns audio offload
        // off.
        val trackParams = trackSelector.buildUponParameters()
            .setTunnelingEnabled(false)
            .setPreferredAudioLanguage("pt")
            .setAllowVideoMixedMimeTypeAdaptiveness(true)
            .setAllowAudioMixedMimeTypeAdaptiveness(true)
            .build()
        // Desliga audio offload
        trackSelector.setParameters(
            trackParams.buildUpon()
                .setAudioOffloadPreferences(
                    TrackSelectionParameters.AudioOffloadPreferences.Builder()
                        .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                        .build()
                ).build()
        )
        // The new player is wired to the view here, so after a rebuild in reconectar the view
        // shows the new instance.
        player = ExoPlayer.Builder(this, renderersFactory)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .build().also { p ->
                playerView.player = p
                playerView.keepScreenOn = true
                // Fits the whole frame inside the view, letterboxing when the aspect ratios
                // differ.
                p.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)

                // Foreground mode mantém os recursos do player alocados
                p.setForegroundMode(true)

                // Não usa handleAudioFocus (segundo argumento false)
                val audioAttrs = AudioAttributes.Builder()
                    .setUsage(C.USAGE_GAME)
                    .setContentType(C.AUDIO_CONTENT_TYPE_UNKNOWN)
                    .build()
                // USAGE_GAME attributes with handleAudioFocus false: the player neither requests
                // audio focus nor pauses when another app takes it.
                p.setAudioAttributes(audioAttrs, false)

                // Fresh state objects on every criarPlayer call, so a rebuilt player's listener
                // starts from false and session id 0.
                val jaIniciou = AtomicReference<Boolean?>(false)
                val ultimoSessionId = AtomicReference<Int?>(0)
                p.addListener(PlayerActivityPlayerListener(ultimoSessionId, this, jaIniciou, p))
            }
    }

    // Desliga efeitos de áudio (equalizer, bass boost, virtualizer, reverb) na sessão informada
    internal fun matarFiltrosDaTv(audioSessionId: Int) {
        // Creates each effect with priority 0 on the given session, turns it off and releases it;
        // each creation has its own try, so an effect the device rejects does not stop the others.
        listOf<() -> android.media.audiofx.AudioEffect?>(
            { Equalizer(0, audioSessionId) },
            { BassBoost(0, audioSessionId) },
            { Virtualizer(0, audioSessionId) },
            { PresetReverb(0, audioSessionId) },
            { EnvironmentalReverb(0, audioSessionId) }
        ).forEach {
            try { it()?.apply { setEnabled(false); release() } } catch (_: Exception) {}
        }
    }

    // Leve boost de volume (+4 dB)
    internal fun aplicarLoudness(audioSessionId: Int) {
        // No session id yet means there is nothing to attach to, so the call does nothing.
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) return
        try {
            // Releases the previous enhancer first, so at most one is held; onDestroy releases the
            // last one.
            loudnessEnhancer?.apply { setEnabled(false); release() }
            loudnessEnhancer = LoudnessEnhancer(audioSessionId).apply {
                setTargetGain(400)  // millibel = 4 dB
                setEnabled(true)
            }
        } catch (_: Exception) {}
    }

    /**
     * Stops and clears whatever was loaded, then picks the source by URL substring in this order:
     * ".m3u8" for HLS, ".ts" for progressive TS, anything else progressive; a URL containing both
     * goes to HLS.
     */
    private fun tocarUrl(url: String) {
        Log.i("PlayerAct", "tocarUrl tipo=$tipo url=$url")
        val p = player ?: return
        p.stop()
        p.clearMediaItems()

        // Every source reads through P2PDataSource, which wraps the default data source over the
        // OkHttp factory.
        val dsFactory = P2PDataSource.Factory(DefaultDataSource.Factory(this, httpFactory()))
        val item = MediaItem.fromUri(url)

        when {
            url.contains(".m3u8") -> {
                // Only live HLS URLs with a stream id get a custom offset; joinStream runs as soon
                // as the id is found, even when the sync lookup returns nothing.
                val liveOffsetMs = if (tipo == "live") {
                    // runBlocking holds the calling main thread until BuscarLiveSyncTask returns;
                    // the gap between the latest and the recommended sequence is held between 5
                    // and 20 segments, so a gap of 10 with 6000 ms segments gives 60000 ms, and a
                    // gap of 2 or a negative one becomes 5.
                    extrairStreamId(url)?.also { P2PService.joinStream(it) }?.let { sid ->
                        runBlocking(block = BuscarLiveSyncTask(sid))?.let { sync ->
                            val deltaSegs = (sync.latestSeq - sync.recommendedSeq).coerceIn(5, 20)
                            (deltaSegs * sync.segmentDurationMs).also {
                                Log.i("PlayerAct", "sync recommended=seq_${sync.recommendedSeq} " +
                                    "latest=seq_${sync.latestSeq} peers=${sync.peersCount} " +
                                    "delta=$deltaSegs -> offset=${it}ms")
                            }
                        } ?: run {
                            Log.i("PlayerAct", "sync: sem swarm, live edge padrão")
                            // No sync data leaves the offset unset, so the stream's own live edge
                            // is used.
                            C.TIME_UNSET
                        }
                    } ?: C.TIME_UNSET
                } else C.TIME_UNSET

                // Chunkless preparation lets HLS prepare from the playlist alone when it declares
                // enough about its streams, without first loading a segment.
                val src = HlsMediaSource.Factory(dsFactory)
                    .setAllowChunklessPreparation(true)

                // With an offset of 60000 ms the player aims at 60 s behind live and may drift
                // between 50000 and 80000 ms; the minimum is floored at 0, and an unset or zero
                // offset keeps the item as it is.
                val itemFinal = if (liveOffsetMs != C.TIME_UNSET && liveOffsetMs > 0) {
                    val janelaMs = 20_000L
                    item.buildUpon().setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(liveOffsetMs)
                            .setMinOffsetMs((liveOffsetMs - 10_000L).coerceAtLeast(0))
                            .setMaxOffsetMs(liveOffsetMs + janelaMs)
                            .build()
                    ).build()
                } else item

                p.setMediaSource(src.createMediaSource(itemFinal))
            }
            url.contains(".ts") -> {
                // TS extractor flags: non-IDR keyframes count as sync points, access units are
                // detected from the stream and splice info streams are ignored.
                val extFactory = DefaultExtractorsFactory()
                    .setTsExtractorFlags(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                        DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                        DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM
                    )
                p.setMediaSource(
                    ProgressiveMediaSource.Factory(dsFactory, extFactory).createMediaSource(item)
                )
            }
            else -> {
                p.setMediaSource(
                    ProgressiveMediaSource.Factory(dsFactory).createMediaSource(item)
                )
            }
        }

        // Preparation and playWhenReady start playback as soon as enough is buffered; the loading
        // text stays up until esconderLoading is called.
        p.prepare()
        p.playWhenReady = true
        mostrarLoading("Carregando...")
    }

    internal fun reconectar() {
        // The position is read before anything is torn down, because the rebuild below loses it.
        val posicaoSalva = player?.currentPosition ?: 0L
        cancelarStallWatchdog()

        // Após 3 tentativas, recria o player do zero
        if (reconnectAttempts >= 3) {
            // Errors while stopping or releasing the old player are ignored; player is nulled so
            // criarPlayer installs a clean instance.
            try { player?.stop(); player?.release() } catch (_: Exception) {}
            player = null
            criarPlayer()
        }

        // VOD seeks back to the saved position, while live simply reloads and starts at its live
        // edge or sync offset.
        tocarUrl(urlAtual)
        if (tipo == "vod" && posicaoSalva > 0) player?.seekTo(posicaoSalva)
    }

    internal fun agendarReconexao() {
        handler.removeCallbacks(reconnectRunnable)
        mostrarLoading("Reconectando...")
        // The shift is capped at 3, so attempts 0, 1, 2 and 3 or more wait 1000, 2000, 4000 and
        // 8000 ms; the counter is incremented after the delay is computed.
        val delay = (1_000L shl reconnectAttempts.coerceIn(0, 3)).coerceAtMost(10_000L)
        reconnectAttempts++
        handler.postDelayed(reconnectRunnable, delay)
    }

    // Detecta freeze: player tocando mas posição não avança
    internal fun agendarStallWatchdog() {
        // Checks every 5 s; a pause reschedules the check without comparing, and a reconnect fires
        // only when the position has not moved for more than 15 s since arming or since the last
        // change.
        cancelarStallWatchdog()
        lastPlaybackPos = player?.currentPosition ?: 0L
        lastPlaybackTime = System.currentTimeMillis()
        val r = object : Runnable {
            override fun run() {
                val p = player ?: return
                if (!p.isPlaying) { handler.postDelayed(this, 5_000); return }
                val pos = p.currentPosition
                if (pos == lastPlaybackPos) {
                    // posição travada há 15s+ → reconecta
                    if (System.currentTimeMillis() - lastPlaybackTime > 15_000) {
                        // Returns without reposting itself, since the reconnect path cancels and
                        // rearms the watchdogs.
                        agendarReconexao(); return
                    }
                } else {
                    lastPlaybackPos = pos
                    lastPlaybackTime = System.currentTimeMillis()
                }
                handler.postDelayed(this, 5_000)
            }
        }
        stallRunnable = r
        handler.postDelayed(r, 5_000)
    }

    private fun cancelarStallWatchdog() {
        stallRunnable?.let { handler.removeCallbacks(it) }
        stallRunnable = null
    }

    // Detecta buffering preso: ainda em STATE_BUFFERING após 40s → reconecta
    internal fun agendarBufferingWatchdog() {
        // One-shot check 40 s after arming: if the player is still buffering at that moment a
        // reconnect is scheduled, otherwise nothing happens.
        cancelarBufferingWatchdog()
        bufferingWatchdog = Runnable {
            if (player?.playbackState == Player.STATE_BUFFERING) agendarReconexao()
        }
        handler.postDelayed(bufferingWatchdog!!, 40_000L)
    }

    internal fun cancelarBufferingWatchdog() {
        bufferingWatchdog?.let { handler.removeCallbacks(it) }
        bufferingWatchdog = null
    }

    /**
     * The overlay and title show at once, while the channel list loads in a coroutine; the EPG and
     * favorite button are set up without waiting for it.
     */
    private fun setupLive(titulo: String) {
        overlayLive.visibility = View.VISIBLE
        liveCanalNome.text = titulo

        lifecycleScope.launch {
            val catId = intent.getStringExtra(EXTRA_CATEGORY_ID)
            // A failed load returns with canais still empty, so trocarCanal and the favorite
            // actions do nothing.
            val lista = try {
                if (!catId.isNullOrEmpty()) repo.canais.porCategoria(catId) else repo.canais.todos()
            } catch (e: Exception) { return@launch }
            try {
                canais = lista
                val sid = intent.getIntExtra(EXTRA_STREAM_ID, 0)
                // A stream id missing from the list gives -1, which is raised to index 0.
                canalIndex = canais.indexOfFirst { it.streamId == sid }.coerceAtLeast(0)
                atualizarOverlayLive()
            } catch (e: Exception) { }
        }

        carregarEpg(intent.getIntExtra(EXTRA_STREAM_ID, 0))

        findViewById<View>(R.id.live_btn_voltar)?.setOnClickListener { finish() }

        val btnFav = findViewById<TextView>(R.id.live_btn_fav)
        // If canais is still empty here the call returns without change; atualizarOverlayLive
        // repeats it once the list is set.
        atualizarBotaoFavorito(btnFav)
        btnFav?.setOnClickListener { toggleFavoritoCanal(btnFav) }
    }

    /**
     * Reads the favorite state for the current channel under the active profile, or "default" when
     * none, and shows a filled yellow star or a hollow white one.
     */
    private fun atualizarBotaoFavorito(btn: TextView?) {
        val canal = canais.getOrNull(canalIndex) ?: return
        lifecycleScope.launch {
            val perfilId = repo.perfilAtualId ?: "default"
            val eh = repo.favoritos.ehFavorito(perfilId, "channel", canal.streamId.toString())
            btn?.text = if (eh) "★ Favorito" else "☆ Favoritar"
            btn?.setTextColor(if (eh) 0xFFEAB308.toInt() else 0xFFFFFFFF.toInt())
        }
    }

    /**
     * Reads the stored state first and then removes or adds, so each click flips it; the label is
     * refreshed afterwards from storage.
     */
    private fun toggleFavoritoCanal(btn: TextView) {
        val canal = canais.getOrNull(canalIndex) ?: return
        lifecycleScope.launch {
            val perfilId = repo.perfilAtualId ?: "default"
            val dao = repo.favoritos
            val streamIdStr = canal.streamId.toString()
            if (dao.ehFavorito(perfilId, "channel", streamIdStr)) {
                dao.remover(perfilId, "channel", streamIdStr)
            } else {
                dao.adicionar(
                    FavoritoEntity(
                        perfilId,
                        "channel",
                        streamIdStr,
                        canal.name,
                        canal.streamIcon
                    )
                )
            }
            atualizarBotaoFavorito(btn)
        }
    }

    /**
     * Wraps around both ends: with 50 channels, -1 from index 0 gives 49 and +1 from 49 gives 0;
     * the URL is rebuilt from the stream id through the repository.
     */
    private fun trocarCanal(direcao: Int) {
        if (canais.isEmpty()) return
        canalIndex = when (direcao) {
            1  -> (canalIndex + 1) % canais.size
            -1 -> (canalIndex - 1 + canais.size) % canais.size
            else -> canalIndex
        }
        val canal = canais[canalIndex]
        urlAtual = repo.xtreamCanais.urlCanalAoVivo(canal.streamId)
        tocarUrl(urlAtual)
        atualizarOverlayLive()
        carregarEpg(canal.streamId)
        mostrarOverlay()
    }

    private fun atualizarOverlayLive() {
        if (canais.isEmpty()) return
        val canal = canais[canalIndex]
        liveCanalNum.text = (canalIndex + 1).toString()
        liveCanalNome.text = canal.name
        liveCanalNome2.text = canal.name
        atualizarBotaoFavorito(findViewById(R.id.live_btn_fav))
    }

    /**
     * Times are compared in epoch seconds; the program whose start is at or before now and whose
     * stop is at or after now is current, otherwise the first entry is used.
     */
    private fun carregarEpg(streamId: Int) {
        lifecycleScope.launch {
            try {
                val lista = repo.xtreamCanais.epgCurto(streamId.toString())
                if (lista.isEmpty()) {
                    liveEpgAtual.text = "EPG não disponível"
                    liveEpgProximo.text = ""
                    return@launch
                }
                val now = System.currentTimeMillis() / 1000
                val atual = lista.firstOrNull {
                    (it.startTimestamp?.toLongOrNull() ?: 0L) <= now &&
                    (it.stopTimestamp?.toLongOrNull() ?: 0L) >= now
                } ?: lista.first()

                // Titles are Base64-decoded as UTF-8, and the raw string is kept if decoding
                // throws.
                fun decodeB64(s: String): String = try {
                    String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
                } catch (_: Exception) { s }

                val titulo = decodeB64(atual.title ?: "")
                liveEpgAtual.text = "🔴 AO VIVO: $titulo"

                // Barra de progresso do EPG
                val progressFill = findViewById<View>(R.id.live_epg_progress)
                val start = atual.startTimestamp?.toLongOrNull() ?: 0L
                val stop = atual.stopTimestamp?.toLongOrNull() ?: 0L
                if (stop > start) {
                    // With start 1000, stop 4600 and now 2800 the bar is half full; when stop is
                    // not after start the bar is left as it was.
                    val pct = ((now - start).toFloat() / (stop - start)).coerceIn(0f, 1f)
                    val parent = progressFill?.parent as? View
                    parent?.let { p -> progressFill?.layoutParams = progressFill.layoutParams.also { lp -> lp.width = (p.width * pct).toInt() } }
                }

                // Próximo programa
                val idx = lista.indexOf(atual)
                // The next program is simply the entry after the current one in list order.
                val proximo = lista.getOrNull(idx + 1)
                if (proximo != null) {
                    val tituloProximo = decodeB64(proximo.title ?: "")
                    // Characters 11 to 15 of start give the HH:MM part when it has the form
                    // year-month-day hour:minute:second; a shorter string gives an empty time.
                    val horaProximo = proximo.start?.let { s -> if (s.length >= 16) s.substring(11, 16) else "" } ?: ""
                    liveEpgProximo.text = "Próximo: $horaProximo  $tituloProximo"
                } else {
                    liveEpgProximo.text = ""
                }
            } catch (e: Exception) {
                // Any failure clears both EPG lines rather than showing stale text.
                liveEpgAtual.text = ""
                liveEpgProximo.text = ""
            }
        }
    }

    // ── VOD ─────────────────────────────────────────────────────────────────

    private fun setupVod(titulo: String) {
        // Shows the VOD overlay, sets the button highlight, wires back and next-episode, then
        // starts the time loop and the resume-position task.
        overlayVodTop.visibility = View.VISIBLE
        overlayVodBottom.visibility = View.VISIBLE
        vodTitulo.text = titulo
        atualizarVodFocus()

        // Saves partial progress before closing.
        findViewById<View>(R.id.vod_btn_voltar)?.setOnClickListener {
            salvarProgresso(completo = false)
            finish()
        }

        // Botão "Próximo Episódio" se houver próximo episódio
        findViewById<TextView>(R.id.vod_btn_next_ep).also { btn ->
            if (temProximoEpisodio()) {
                // The next-episode button appears only while a next-episode URL extra is present.
                btn.visibility = View.VISIBLE
                btn.setOnClickListener { reproduzirProximo() }
            }
        }

        iniciarAtualizacaoTempo()
        retornarPosicaoSalva()
    }

    private fun iniciarAtualizacaoTempo() {
        handler.post(tempoRunnable)
    }

    private fun retornarPosicaoSalva() {
        val vodId = intent.getStringExtra(EXTRA_VOD_ID)
        val episodeId = intent.getStringExtra(EXTRA_EPISODE_ID)
        // Both ids are read now and passed to RetornarPosicaoSalvaTask, which runs in the
        // lifecycle scope.
        lifecycleScope.launch(block = RetornarPosicaoSalvaTask(episodeId, this, vodId))
    }

    private fun salvarProgresso(completo: Boolean) {
        // Position and duration are captured before the coroutine starts, in whole seconds, with
        // an unknown duration stored as 0.
        val posSeg = (player?.currentPosition ?: 0L) / 1000
        val durSeg = (player?.duration?.coerceAtLeast(0L) ?: 0L) / 1000
        // No active profile means nothing is saved.
        val perfilId = repo.perfilAtualId ?: return
        lifecycleScope.launch {
            try {
                val episodeId = intent.getStringExtra(EXTRA_EPISODE_ID)
                val vodId = intent.getStringExtra(EXTRA_VOD_ID)
                // An episode id wins over a VOD id; with neither, nothing is sent, and network
                // failures are swallowed.
                if (!episodeId.isNullOrEmpty()) {
                    // Série
                    repo.texugoApi.salvarProgressoEpisódio(
                        perfilId,
                        intent.getStringExtra(EXTRA_SERIES_ID) ?: "",
                        episodeId,
                        posSeg,
                        durSeg,
                        intent.getIntExtra(EXTRA_SEASON_NUM, 1),
                        intent.getIntExtra(EXTRA_EPISODE_NUM, 1),
                        intent.getStringExtra(EXTRA_SERIES_NAME) ?: "",
                        intent.getStringExtra(EXTRA_SERIES_COVER) ?: "",
                        intent.getStringExtra(EXTRA_EPISODE_TITLE) ?: "",
                        completo
                    )
                } else if (!vodId.isNullOrEmpty()) {
                    // Filme
                    repo.texugoApi.salvarProgressoVod(
                        perfilId,
                        vodId,
                        posSeg,
                        durSeg,
                        intent.getStringExtra(EXTRA_VOD_NAME) ?: "",
                        intent.getStringExtra(EXTRA_VOD_COVER) ?: "",
                        completo
                    )
                }
            } catch (_: Exception) {}
        }
    }

    private fun togglePlayPause() {
        player?.also { p ->
            if (p.isPlaying) p.pause() else p.play()
            // The label is set from isPlaying right after the toggle: "II" while playing and ">"
            // otherwise.
            vodBtnPlay.text = if (p.isPlaying) "II" else ">"
        }
    }

    /**
     * Immediate relative seek clamped to 0..duration; the scrub path uses it when the duration is
     * unknown.
     */
    private fun seekRelativo(segundos: Long) {
        player?.also { p ->
            val nova = p.currentPosition + segundos * 1000
            p.seekTo(nova.coerceIn(0, p.duration.coerceAtLeast(0)))
        }
    }

    // Scrub: acumula seek pelas setas e só comita após pausa de 500ms
    private fun scrubRelativo(segundos: Long) {
        // The first press records the base position and each press adds to the offset, so from 600
        // s three presses of +10 target 630 s and show "(+00:30)"; the seek happens only after 500
        // ms without a press.
        val p = player ?: return
        val dur = p.duration.coerceAtLeast(0)
        if (dur <= 0) { seekRelativo(segundos); return }

        if (scrubBaseMs < 0) scrubBaseMs = p.currentPosition
        pendingSeekOffsetMs += segundos * 1000

        val targetMs = (scrubBaseMs + pendingSeekOffsetMs).coerceIn(0, dur)
        mostrarOverlay()

        // Feedback visual imediato
        vodProgressFill.let { bar ->
            val barW = (bar.parent as? View)?.width ?: 0
            if (barW > 0) {
                val frac = (targetMs.toFloat() / dur).coerceIn(0f, 1f)
                bar.layoutParams = bar.layoutParams.also { it.width = (barW * frac).toInt() }
            }
        }
        val sinal = if (pendingSeekOffsetMs >= 0) "+" else "-"
        // The sign is printed on its own, so formatarTempo always gets a non-negative number of
        // seconds.
        val offsetSeg = Math.abs(pendingSeekOffsetMs / 1000)
        vodTempo.text = "${formatarTempo(targetMs / 1000)} / ${formatarTempo(dur / 1000)}  ($sinal${formatarTempo(offsetSeg)})"

        // Reinicia debounce
        handler.removeCallbacks(commitScrubRunnable)
        handler.postDelayed(commitScrubRunnable, 500)
    }

    /**
     * Clears the scrub state before seeking, so the next press starts from the new position; with
     * no pending scrub it does nothing.
     */
    private fun comitarScrub() {
        val p = player ?: return
        if (scrubBaseMs < 0) return
        val dur = p.duration.coerceAtLeast(0)
        val target = (scrubBaseMs + pendingSeekOffsetMs).coerceIn(0, dur)
        scrubBaseMs = -1
        pendingSeekOffsetMs = 0
        p.seekTo(target)
    }

    /**
     * tempoRunnable uses this so the scrub preview is not overwritten by the real position.
     */
    private fun isScrubbing() = scrubBaseMs >= 0

    private fun atualizarVodFocus() {
        // List order matches vodFocus: 0 previous episode, 1 rewind, 2 play, 3 forward, 4 next
        // episode; the focused one turns red and the rest white.
        val btns = listOf(
            findViewById<TextView>(R.id.vod_btn_prev_ep),
            vodBtnRew,
            vodBtnPlay,
            vodBtnFwd,
            findViewById<TextView>(R.id.vod_btn_next_ep)
        )
        btns.forEachIndexed { i, btn ->
            btn?.setTextColor(if (i == vodFocus) 0xFFFF3344.toInt() else 0xFFFFFFFF.toInt())
            btn?.alpha = 1f
        }
    }

    /**
     * True only while the next-episode URL extra exists; reproduzirProximo removes it, so this
     * becomes false after moving on.
     */
    private fun temProximoEpisodio() = intent.getStringExtra(EXTRA_NEXT_EP_URL) != null

    /**
     * Counts down 10 s in 1 s ticks and plays the next episode on finish unless fecharNextEpisode
     * cancels the timer first.
     */
    private fun mostrarNextEpisode() {
        nextEpVisivel = true
        nextEpFocus = 0
        modalNextEp.visibility = View.VISIBLE

        val titulo = intent.getStringExtra(EXTRA_NEXT_EP_TITLE) ?: "Próximo Episódio"
        nextEpTitulo.text = titulo
        atualizarNextEpFocus()

        nextEpTimer = object : CountDownTimer(10_000, 1000) {
            override fun onTick(ms: Long) { nextEpCountdown.text = "Iniciando em ${ms / 1000}s..." }
            override fun onFinish() { reproduzirProximo() }
        }.start()
    }

    /**
     * Sets nextEpCancelado, so tempoRunnable will not reopen the prompt.
     */
    private fun fecharNextEpisode() {
        nextEpVisivel = false
        nextEpCancelado = true
        nextEpTimer?.cancel()
        modalNextEp.visibility = View.GONE
    }

    /**
     * Marks the current episode complete before the intent extras are swapped over to the next
     * one.
     */
    private fun reproduzirProximo() {
        fecharNextEpisode()
        salvarProgresso(completo = true)
        val url = intent.getStringExtra(EXTRA_NEXT_EP_URL) ?: return
        val titulo = intent.getStringExtra(EXTRA_NEXT_EP_TITLE) ?: ""
        urlAtual = url
        tocarUrl(url)
        vodTitulo.text = titulo
        // O próximo episódio passa a ser o atual (o progresso salvo vai para ele)
        intent.putExtra(EXTRA_EPISODE_ID, intent.getStringExtra(EXTRA_NEXT_EP_ID))
        // The next-episode id and number extras stay in place; only the URL and title are removed,
        // which is what makes temProximoEpisodio false.
        intent.putExtra(EXTRA_EPISODE_NUM, intent.getIntExtra(EXTRA_NEXT_EP_NUM, 1))
        intent.putExtra(EXTRA_EPISODE_TITLE, titulo)
        // Limpa os extras do próximo episódio já reproduzido
        intent.removeExtra(EXTRA_NEXT_EP_URL)
        intent.removeExtra(EXTRA_NEXT_EP_TITLE)
    }

    private fun atualizarNextEpFocus() {
        nextEpBtnPlay.alpha = if (nextEpFocus == 0) 1f else 0.5f
        nextEpBtnCancel.alpha = if (nextEpFocus == 1) 1f else 0.5f
    }

    /**
     * Internal so code outside this class can report the end of playback; it saves completed
     * progress and opens the prompt if a next episode exists and it is not already shown.
     */
    internal fun onPlaybackTerminou() {
        salvarProgresso(completo = true)
        if (temProximoEpisodio() && !nextEpVisivel) {
            mostrarNextEpisode()
        }
    }

    // ── Overlay compartilhado ────────────────────────────────────────────────

    private fun mostrarOverlay() {
        // Every show restarts the auto-hide timer.
        overlayVisivel = true
        if (tipo == "live") {
            liveTop.visibility = View.VISIBLE
            overlayLive.visibility = View.VISIBLE
        } else {
            overlayVodTop.visibility = View.VISIBLE
            overlayVodBottom.visibility = View.VISIBLE
        }
        agendarEsconderOverlay()
    }

    private fun esconderOverlay() {
        overlayVisivel = false
        if (tipo == "live") {
            liveTop.visibility = View.GONE
            overlayLive.visibility = View.GONE
        } else {
            overlayVodTop.visibility = View.GONE
            overlayVodBottom.visibility = View.GONE
        }
    }

    private fun agendarEsconderOverlay() {
        handler.removeCallbacks(hideRunnable)
        // The overlay hides after 3 s for live and 5 s for VOD since the last show or key press.
        val delay = if (tipo == "live") 3_000L else 5_000L
        handler.postDelayed(hideRunnable, delay)
    }

    internal fun mostrarLoading(texto: String) {
        overlayLoading.text = texto
        overlayLoading.visibility = View.VISIBLE
    }

    internal fun esconderLoading() {
        // INVISIBLE keeps the view's space in the layout, unlike the GONE used by the overlays.
        overlayLoading.visibility = View.INVISIBLE
    }

    // ── Navegação / controle remoto ─────────────────────────────────────────

    override fun onBackPressed() {
        // Priority: close the next-episode prompt, then in VOD step back one focus area or hide
        // the overlay, and only then leave, saving VOD progress first.
        when {
            nextEpVisivel -> fecharNextEpisode()
            overlayVisivel -> {
                if (tipo == "vod" && vodArea > 0) { vodArea--; atualizarVodAreaFocus() }
                else esconderOverlay()
            }
            else -> {
                if (tipo == "vod") salvarProgresso(completo = false)
                super.onBackPressed()
            }
        }
    }

    /**
     * Channel keys are debounced before anything else and consumed when rejected; while the prompt
     * is up it takes every key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Canais: filtra repetição automática
        if (TvKeys.isChannelUp(keyCode) || TvKeys.isChannelDown(keyCode)) {
            if (!InputDebouncer.shouldProcess(keyCode)) return true
        }

        // Next episode modal
        if (nextEpVisivel) return handleNextEpKeys(keyCode)

        return if (tipo == "live") handleLiveKeys(keyCode) else handleVodKeys(keyCode)
    }

    // ─── Live ───────────────────────────────────────────────────────────────

    private fun handleLiveKeys(keyCode: Int): Boolean {
        // Canais via botões dedicados (funcionam com ou sem overlay)
        when {
            // Channel up moves to the previous index and channel down to the next, the same
            // mapping as the D-pad below.
            TvKeys.isChannelUp(keyCode)   -> { trocarCanal(-1); return true }
            TvKeys.isChannelDown(keyCode) -> { trocarCanal(1);  return true }
        }

        // With the overlay hidden, every key is consumed: back closes, up/down switch channel, and
        // anything else shows the overlay.
        if (!overlayVisivel) {
            return when {
                // BACK fecha o player
                TvKeys.isBack(keyCode) -> { finish(); true }
                // Setas também trocam canal
                keyCode == KeyEvent.KEYCODE_DPAD_UP   -> { trocarCanal(-1); true }
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> { trocarCanal(1);  true }
                // Qualquer outra tecla abre o overlay
                else -> { mostrarOverlay(); true }
            }
        }

        // Overlay visível
        if (TvKeys.isBack(keyCode)) { esconderOverlay(); return true }
        // Any key while the overlay is visible pushes back the auto-hide; keys other than up/down
        // return false and go to default handling.
        agendarEsconderOverlay()
        return when {
            keyCode == KeyEvent.KEYCODE_DPAD_UP   -> { trocarCanal(-1); true }
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> { trocarCanal(1);  true }
            else -> false
        }
    }

    // ─── VOD ────────────────────────────────────────────────────────────────

    // 0 = topo (botão voltar), 1 = progress bar, 2 = botões
    private var vodArea = 1

    /**
     * Every path returns true, so VOD consumes every key; media keys work with the overlay hidden
     * or visible.
     */
    private fun handleVodKeys(keyCode: Int): Boolean {
        // Play/Pause sempre funciona e mostra overlay
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            togglePlayPause()
            mostrarOverlay()
            return true
        }

        // Scrub direto por tecla (acumula até 500ms de pausa)
        when (keyCode) {
            // Rewind and fast-forward scrub in 30 s steps that add up until the 500 ms pause.
            KeyEvent.KEYCODE_MEDIA_REWIND  -> { scrubRelativo(-30); mostrarOverlay(); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { scrubRelativo(30); mostrarOverlay(); return true }
            KeyEvent.KEYCODE_MEDIA_STOP    -> { salvarProgresso(completo = false); finish(); return true }
        }

        if (!overlayVisivel) {
            // BACK fora do overlay sai do player
            if (TvKeys.isBack(keyCode)) { salvarProgresso(completo = false); finish(); return true }
            // The first key with the overlay hidden only shows it and focuses the progress bar; it
            // does nothing else.
            mostrarOverlay()
            vodArea = 1
            atualizarVodAreaFocus()
            return true
        }

        agendarEsconderOverlay()

        // BACK volta para área anterior, não fecha o player de imediato
        if (TvKeys.isBack(keyCode)) {
            // Back climbs areas 2 → 1 → 0 and hides the overlay from area 0.
            if (vodArea > 0) { vodArea--; atualizarVodAreaFocus() }
            else esconderOverlay()
            return true
        }

        // Setas assumem o scrub da progress bar da área 1
        when (vodArea) {
            // In area 1, up goes to the back button, down to the buttons with play focused,
            // left/right scrub 10 s, and OK toggles playback.
            1 -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP   -> { vodArea = 0; atualizarVodAreaFocus() }
                KeyEvent.KEYCODE_DPAD_DOWN -> { vodArea = 2; vodFocus = 2; atualizarVodAreaFocus() }
                KeyEvent.KEYCODE_DPAD_LEFT  -> { scrubRelativo(-10) }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { scrubRelativo(10) }
                else -> if (TvKeys.isOk(keyCode)) togglePlayPause()
            }
            2 -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP   -> { vodArea = 1; atualizarVodAreaFocus() }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val hasPrev = findViewById<View>(R.id.vod_btn_prev_ep)?.visibility == View.VISIBLE
                    // Left stops at 0 only when the previous-episode button is visible, otherwise
                    // at rewind (1); right stops at 4 only with the next-episode button visible.
                    vodFocus = (vodFocus - 1).coerceAtLeast(if (hasPrev) 0 else 1)
                    atualizarVodFocus()
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val hasNext = findViewById<View>(R.id.vod_btn_next_ep)?.visibility == View.VISIBLE
                    vodFocus = (vodFocus + 1).coerceAtMost(if (hasNext) 4 else 3)
                    atualizarVodFocus()
                }
                else -> if (TvKeys.isOk(keyCode)) when (vodFocus) {
                    1 -> scrubRelativo(-30)
                    2 -> togglePlayPause()
                    3 -> scrubRelativo(30)
                    4 -> if (temProximoEpisodio()) reproduzirProximo()
                }
            }
            // In area 0, OK saves progress and closes the player.
            0 -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> { vodArea = 1; atualizarVodAreaFocus() }
                else -> if (TvKeys.isOk(keyCode)) { salvarProgresso(completo = false); finish() }
            }
        }
        return true
    }

    private fun atualizarVodAreaFocus() {
        // Destaca a área ativa com cor vermelha, demais em branco
        findViewById<TextView>(R.id.vod_btn_voltar)?.setTextColor(
            if (vodArea == 0) 0xFFFF3344.toInt() else 0xFFFFFFFF.toInt()
        )
        findViewById<View>(R.id.vod_seekbar_container)?.setBackgroundResource(
            if (vodArea == 1) R.drawable.seekbar_track_focused else R.drawable.seekbar_track
        )
        // Outside area 2 the button row shows play highlighted by default, not the stored
        // vodFocus.
        if (vodArea == 2) atualizarVodFocus() else {
            vodBtnRew.setTextColor(0xFFFFFFFF.toInt())
            vodBtnPlay.setTextColor(0xFFFF3344.toInt())
            vodBtnFwd.setTextColor(0xFFFFFFFF.toInt())
        }
    }

    /**
     * Left and right both toggle between the two buttons; OK acts on the focused one and back
     * closes; all keys are consumed.
     */
    private fun handleNextEpKeys(keyCode: Int): Boolean {
        when {
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                nextEpFocus = if (nextEpFocus == 0) 1 else 0
                atualizarNextEpFocus()
            }
            TvKeys.isOk(keyCode) -> if (nextEpFocus == 0) reproduzirProximo() else fecharNextEpisode()
            TvKeys.isBack(keyCode) -> fecharNextEpisode()
        }
        return true
    }

    /**
     * 3725 s gives "1:02:05" and 125 s gives "02:05"; hours appear only when non-zero.
     */
    private fun formatarTempo(seg: Long): String {
        val h = seg / 3600; val m = (seg % 3600) / 60; val s = seg % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    // ── Ciclo de vida ───────────────────────────────────────────────────────

    override fun onPause() {
        super.onPause()
        // Records when playback was paused, for onResume.
        ultimoPause = System.currentTimeMillis()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        // After more than 5 s away, playback reloads through reconectar 1.5 s later rather than
        // resuming; the first resume, with ultimoPause still 0, just calls play.
        val gap = System.currentTimeMillis() - ultimoPause
        if (gap > 5000 && ultimoPause > 0) {
            handler.postDelayed({ reconectar() }, 1500)
        } else {
            player?.play()
        }
    }

    /**
     * Quando o app vai para background: salva o progresso do VOD.
     * A saída do stream P2P só acontece em onDestroy.
     */
    override fun onStop() {
        super.onStop()
        // Saves VOD progress whenever the activity leaves the screen.
        if (tipo == "vod") salvarProgresso(completo = false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaves the P2P stream, cancels the watchdogs, then drops every pending handler callback
        // (time loop, hide, reconnect, scrub commit) before the timer, helper, effect and player
        // are released.
        P2PService.leaveStream()
        cancelarStallWatchdog()
        cancelarBufferingWatchdog()
        handler.removeCallbacksAndMessages(null)
        nextEpTimer?.cancel()
        tvLifecycle?.unregister()
        loudnessEnhancer?.apply { setEnabled(false); release() }
        loudnessEnhancer = null
        player?.stop()
        player?.release()
        player = null
    }
}
