/*
 * Drives the live-TV screen: a category list and a channel list on the left, and a small embedded
 * player with the channel name and a short programme guide. Choosing a category loads its channels
 * through the repository. Focusing a channel tunes the mini player after a short debounce, and
 * opening a channel releases the mini player and starts PlayerActivity. The last tuned channel and
 * its category are kept in the "obdaren" shared preferences and restored when categories first
 * load. The player is built in onViewCreated, torn down in onPause, fechar and onDestroyView, and
 * rebuilt in onResume, so every path that plays must tolerate a null player.
 */
package com.obdaren.app.ui.livetv

import android.content.Context
import android.graphics.Typeface
import android.media.audiofx.LoudnessEnhancer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil

import com.obdaren.app.R
import com.obdaren.app.data.api.HttpClient
import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.data.model.CategoriaEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.net.DohHttp
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.common.PinDialog
import com.obdaren.app.ui.player.PlayerActivity
import com.obdaren.app.ui.player.SonicRenderersFactory
import com.obdaren.app.util.TvKeys

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch


/**
 * Implements KeyHandler so the host activity can forward remote-control keys to onTvKeyDown.
 */
class LiveTvFragment : Fragment(), KeyHandler {

    /**
     * Main-thread handler and the single pending tune task, used to debounce channel changes while
     * the user scrolls the list.
     */
    private val tocarHandler = Handler(Looper.getMainLooper())
    private var tocarRunnable: Runnable? = null

    private lateinit var categoriasRv: RecyclerView
    private lateinit var canaisRv: RecyclerView
    private lateinit var playerView: PlayerView
    private lateinit var canalNome: TextView
    private lateinit var epgTexto: TextView

    /**
     * Internal so other classes in the module can reach it; the player listener and the search
     * watcher are both given this fragment.
     */
    internal var player: ExoPlayer? = null
    internal var miniLoudness: LoudnessEnhancer? = null
    private var categorias: List<CategoriaEntity> = emptyList()
    internal var canais: List<CanalEntity> = emptyList()
    private var canalAtual: CanalEntity? = null

    /**
     * Remember whether the channel list came from a category or from favourites; carregarCanais
     * and carregarFavoritos keep these two in step.
     */
    internal var ultimaCatId: String? = null
    internal var ultimaSelecaoFavoritos: Boolean = false

    /**
     * Resolved on every access, so it fails whenever the fragment is detached or hosted by an
     * activity other than MainActivity.
     */
    internal val repo: AppRepository get() = (activity as MainActivity).repo

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_livetv, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears Coil's in-memory image cache when the view opens; any failure is ignored so the
        // screen still builds.
        try {
            Coil.imageLoader(requireContext()).memoryCache?.clear()
        } catch (_: Exception) {}

        categoriasRv  = view.findViewById(R.id.categorias_rv)
        canaisRv      = view.findViewById(R.id.canais_rv)
        playerView    = view.findViewById(R.id.mini_player)
        canalNome     = view.findViewById(R.id.canal_nome)
        epgTexto      = view.findViewById(R.id.epg_texto)

        view.findViewById<Button>(R.id.btn_voltar).setOnClickListener { fechar() }

        // The button is optional in the layout. ordemAZ lives only in this closure, so each new
        // view starts in bouquet order, and the label always names the mode the next press
        // switches to.
        view.findViewById<Button>(R.id.btn_az)?.let { btnAZ ->
            var ordemAZ = false
            btnAZ.setOnClickListener {
                ordemAZ = !ordemAZ
                canais = if (ordemAZ) canais.sortedWith(CanalAZComparator())
                         else canais.sortedWith(CanalBouquetComparator())
                btnAZ.text = if (ordemAZ) "Bouquet" else "A-Z"
                renderCanais()
            }
        }

        val searchHandler = Handler(Looper.getMainLooper())
        view.findViewById<EditText?>(R.id.search_input)?.addTextChangedListener(
            SearchTextWatcher(null, searchHandler, this)
        )

        // The lists themselves take no focus, so D-pad focus lands directly on their rows.
        categoriasRv.layoutManager = LinearLayoutManager(context)
        canaisRv.layoutManager     = LinearLayoutManager(context)
        categoriasRv.isFocusable   = false
        categoriasRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        canaisRv.isFocusable       = false
        canaisRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // The player must exist before channels load, because tocarUrl silently returns when
        // player is null.
        criarPlayer()
        carregarCategorias()
    }

    /**
     * Each data source uses the shared OkHttp client from DohHttp with the app's user agent and
     * asks for keep-alive connections.
     */
    private fun httpFactory(): HttpDataSource.Factory =
        OkHttpDataSource.Factory(DohHttp.client)
            .setUserAgent(HttpClient.USER_AGENT)
            .setDefaultRequestProperties(mapOf("Connection" to "keep-alive"))

    private fun criarPlayer() {
        val ctx = requireContext()
        // Start playback after 2.5 s of buffer (5 s after a rebuffer), aim for 30–120 s ahead, and
        // keep 30 s behind. Time thresholds win over the byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 120_000, 2_500, 5_000)
            .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
            .setBackBuffer(30_000, false)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // Audio is resampled to 48 kHz by the Sonic processor handed to the custom renderers
        // factory.
        val sonic = SonicAudioProcessor()
        sonic.setOutputSampleRateHz(48000)

        val renderersFactory = SonicRenderersFactory(ctx, sonic).apply {
            setEnableDecoderFallback(true)
        }

        // Turns tunneling off, prefers Portuguese audio, always takes the highest supported
        // bitrate, and lets adaptive switching mix MIME types. A second buildUpon also disables
        // audio offload.
        val trackSelector = DefaultTrackSelector(ctx).apply {
            setParameters(buildUponParameters()
                .setTunnelingEnabled(false)
                .setPreferredAudioLanguage("pt")
                .setForceHighestSupportedBitrate(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .build()
                .buildUpon()
                .setAudioOffloadPreferences(
                    TrackSelectionParameters.AudioOffloadPreferences.Builder()
                        .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                        .build()
                )
                .build())
        }

        val p = ExoPlayer.Builder(ctx, renderersFactory)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .build()
        playerView.player = p
        playerView.keepScreenOn = true
        p.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

        // Passing false means the player does not manage audio focus itself.
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_GAME)
            .setContentType(C.AUDIO_CONTENT_TYPE_UNKNOWN)
            .build()
        p.setAudioAttributes(audioAttrs, false)
        // Foreground mode keeps decoders allocated while idle, which helps fast channel changes at
        // the cost of holding resources until release.
        p.setForegroundMode(true)
        // Stall counting starts at zero for each player built.
        p.addListener(
            LiveTvPlayerListener(
                stallCount = 0,
                fragment = this,
                p = p
            )
        )
        player = p
    }

    /**
     * Tuning always stops and clears the previous stream first. The source type comes from a
     * substring test: a URL containing ".m3u8" becomes HLS, one containing ".ts" becomes
     * progressive with TS extractor flags, and anything else uses ExoPlayer's default detection.
     * Because ".m3u8" is tested first, a URL containing both goes to HLS.
     */
    private fun tocarUrl(url: String) {
        val p = player ?: return
        p.stop()
        p.clearMediaItems()
        val src = DefaultDataSource.Factory(requireContext(), httpFactory())
        val item = MediaItem.fromUri(url)
        when {
            url.contains(".m3u8") -> {
                val mediaSource = HlsMediaSource.Factory(src)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(item)
                p.setMediaSource(mediaSource)
            }
            url.contains(".ts") -> {
                val extractorsFactory = DefaultExtractorsFactory()
                    .setTsExtractorFlags(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                        DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM
                    )
                p.setMediaSource(
                    ProgressiveMediaSource.Factory(src, extractorsFactory)
                        .createMediaSource(item)
                )
            }
            else -> p.setMediaItem(item)
        }
        p.prepare()
        p.playWhenReady = true
    }

    /**
     * Loads live categories, then tries to restore the saved channel. A saved stream id of 0 (the
     * default) counts as "nothing saved".
     */
    private fun carregarCategorias() {
        lifecycleScope.launch {
            categorias = repo.filtrarCategorias(repo.categorias.porTipo("live"))
            renderCategorias()

            val prefs = requireContext().getSharedPreferences("obdaren", Context.MODE_PRIVATE)
            val savedStreamId = prefs.getInt("ultimo_canal_stream_id", 0)
            val savedCatId = prefs.getString("ultimo_canal_cat_id", null)

            // join() is needed because carregarCanais launches its own coroutine; without it
            // canais would still hold the old list.
            if (savedStreamId > 0 && savedCatId != null) {
                // espera a lista de canais da categoria salva ser carregada
                carregarCanais(savedCatId).join()
                val canalSalvo = canais.find { it.streamId == savedStreamId }
                if (canalSalvo != null) {
                    // Only selects and persists the restored channel; it does not start playback.
                    focarCanal(canalSalvo)
                    val idx = canais.indexOf(canalSalvo)
                    if (idx >= 0) canaisRv.scrollToPosition(idx)
                } else {
                    // If the saved channel is gone from its category, the first category is shown
                    // instead.
                    if (categorias.isNotEmpty()) carregarCanais(categorias[0].categoryId)
                }

            } else {
                if (categorias.isNotEmpty()) carregarCanais(categorias[0].categoryId)
            }
        }
    }

    /**
     * The flags are set before the coroutine runs. A favourite whose contentId is not numeric maps
     * to 0. A missing profile leaves the current list untouched, while any repository error
     * empties it.
     */
    internal fun carregarFavoritos() {
        ultimaSelecaoFavoritos = true
        ultimaCatId = null
        lifecycleScope.launch {
            try {
                val perfilId = repo.perfilAtualId ?: return@launch
                val favIds = repo.favoritos.porTipo(perfilId, "channel")
                    .map { it.contentId.toIntOrNull() ?: 0 }
                    .toSet()
                val todos = repo.canais.todos()
                canais = todos.filter { it.streamId in favIds }
                renderCanais()
            } catch (_: Exception) {
                canais = emptyList()
                renderCanais()
            }
        }
    }

    /**
     * Returns the Job so a caller can wait for canais to be filled, as carregarCategorias does.
     */
    internal fun carregarCanais(catId: String): Job {
        ultimaSelecaoFavoritos = false
        ultimaCatId = catId
        return lifecycleScope.launch { canais = repo.canais.porCategoria(catId); renderCanais() }
    }

    /**
     * Row 0 is the fixed favourites entry, so row i maps to categorias[i - 1].
     */
    private fun renderCategorias() {
        val items = mutableListOf<String>()
        items.add("★ Favoritos")
        items.addAll(categorias.map { it.categoryName })
        categoriasRv.adapter = ItemAdapter(items) { i ->
            if (i == 0) {
                carregarFavoritos()
            } else {
                val cat = categorias[i - 1]
                // A PIN is asked only when the category counts as adult and a PIN is configured. A
                // wrong PIN does nothing, and the current list stays on screen.
                if (repo.éCategoriaAdulta(cat.categoryName) && repo.pinAdulto.isNotEmpty()) {
                    PinDialog.mostrar(requireContext(), "PIN adulto") { pin ->
                        if (pin == repo.pinAdulto) carregarCanais(cat.categoryId)
                    }
                } else {
                    carregarCanais(cat.categoryId)
                }
            }
        }
    }

    /**
     * The first callback debounces tuning. Each call cancels the pending task, so moving across
     * five channels within 500 ms tunes only the last one. The second callback opens fullscreen
     * immediately.
     */
    internal fun renderCanais() {
        canaisRv.adapter = CanalAdapter(canais, { canal ->
            tocarRunnable?.let { tocarHandler.removeCallbacks(it) }
            tocarRunnable = Runnable { tocarCanal(canal) }
            tocarHandler.postDelayed(tocarRunnable!!, 500L)
        }, { canal ->
            irParaFullscreen(canal)
        })
    }

    /**
     * Marks and persists a channel without playing it, using the same preference keys as
     * tocarCanal.
     */
    private fun focarCanal(canal: CanalEntity) {
        canalAtual = canal
        canalNome.text = canal.name
        requireContext().getSharedPreferences("obdaren", Context.MODE_PRIVATE)
            .edit()
            .putInt("ultimo_canal_stream_id", canal.streamId)
            .putString("ultimo_canal_cat_id", canal.categoryId)
            .apply()
    }

    /**
     * Tunes the channel, persists it as the last channel, then fetches its short guide in the
     * background.
     */
    private fun tocarCanal(canal: CanalEntity) {
        canalAtual = canal
        canalNome.text = canal.name
        tocarUrl(repo.xtreamCanais.urlCanalAoVivo(canal.streamId))

        requireContext().getSharedPreferences("obdaren", Context.MODE_PRIVATE)
            .edit()
            .putInt("ultimo_canal_stream_id", canal.streamId)
            .putString("ultimo_canal_cat_id", canal.categoryId)
            .apply()

        lifecycleScope.launch {
            try {
                val epg = repo.xtreamCanais.epgCurto(canal.streamId.toString())
                // If the user tuned elsewhere while the guide loaded, the result is dropped so it
                // cannot overwrite the newer channel's guide.
                if (canalAtual != canal) return@launch // guia de um canal anterior
                if (epg.isNotEmpty() && isAdded) {
                    // Current time in seconds, compared directly with the parsed start and stop
                    // timestamps.
                    val agora = System.currentTimeMillis() / 1000
                    val sb = SpannableStringBuilder()
                    epg.take(5).forEachIndexed { _: Int, ev ->
                        val titulo = try {
                            // Titles are Base64-decoded; if decoding throws, the raw title is
                            // shown.
                            Base64.decode(ev.title ?: "", Base64.DEFAULT)
                                .toString(Charsets.UTF_8)
                        } catch (_: Exception) { ev.title ?: "" }
                        // Takes characters 11–15 of the start string when it has at least 16
                        // characters. For a "YYYY-MM-DD HH:MM:SS" layout, that is the HH:MM part;
                        // shorter or missing values give an empty time.
                        val hora = ev.start?.let { if (it.length >= 16) it.substring(11, 16) else "" } ?: ""
                        val inicio = ev.startTimestamp?.toLongOrNull() ?: 0L
                        val fim = ev.stopTimestamp?.toLongOrNull() ?: 0L
                        // Missing timestamps parse to 0. That gives inicio 0 ≤ agora but fim 0 <
                        // agora, so such an entry is never shown as live.
                        val aoVivo = inicio <= agora && fim >= agora
                        val linha = if (aoVivo) "🔴 AO VIVO  $titulo\n" else "$hora  $titulo\n"
                        // The spans cover the whole line, including its trailing newline.
                        val start = sb.length
                        sb.append(linha)
                        if (aoVivo) {
                            sb.setSpan(
                                ForegroundColorSpan(0xFFEF4444.toInt()),
                                start, sb.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            sb.setSpan(
                                StyleSpan(Typeface.BOLD),
                                start, sb.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                    epgTexto.text = sb
                } else if (isAdded) {
                    epgTexto.text = "EPG não disponível"
                }
            } catch (_: Exception) {
                // Any failure clears the guide rather than leaving the previous channel's text.
                if (isAdded) epgTexto.text = ""
            }
        }
    }

    /**
     * The mini player is released before PlayerActivity starts, so the two never decode at once.
     * The category id is passed only when the channel has one.
     */
    private fun irParaFullscreen(canal: CanalEntity) {
        player?.stop()
        player?.release()
        player = null
        miniLoudness?.enabled = false
        miniLoudness?.release()
        miniLoudness = null

        val intent = PlayerActivity.criarIntent(
            requireContext(),
            repo.xtreamCanais.urlCanalAoVivo(canal.streamId),
            canal.name, "live", canal.streamId
        )
        canal.categoryId?.let { intent.putExtra(PlayerActivity.EXTRA_CATEGORY_ID, it) }
        startActivity(intent)
    }

    /**
     * Releases playback before popping this fragment off the back stack.
     */
    private fun fechar() {
        player?.stop()
        player?.release()
        player = null
        miniLoudness?.enabled = false
        miniLoudness?.release()
        miniLoudness = null
        parentFragmentManager.popBackStack()
    }

    override fun onTvKeyDown(keyCode: Int): Boolean = when {
        TvKeys.isBack(keyCode)        -> { fechar(); true }
        // Channel up moves toward the start of the current list, channel down toward the end.
        TvKeys.isChannelUp(keyCode)   -> { trocarCanalRelativo(-1); true }
        TvKeys.isChannelDown(keyCode) -> { trocarCanalRelativo(1); true }
        else -> false
    }

    /**
     * With no current channel, indexOf gives -1 and is clamped to 0. The target is clamped at both
     * ends: in a list of 10, pressing up at index 0 stays at 0 and re-tunes the same channel.
     */
    private fun trocarCanalRelativo(direcao: Int) {
        if (canais.isEmpty()) return
        val idx = canais.indexOf(canalAtual).coerceAtLeast(0)
        val novo = (idx + direcao).coerceIn(0, canais.size - 1)
        tocarCanal(canais[novo])
        canaisRv.scrollToPosition(novo)
    }

    /**
     * Playback is fully released on pause, so nothing keeps playing once the screen is left.
     */
    override fun onPause() {
        super.onPause()
        player?.stop()
        player?.release()
        player = null
        miniLoudness?.enabled = false
        miniLoudness?.release()
        miniLoudness = null
    }

    /**
     * Rebuilds the player only if it was released, and resumes the last tuned channel if there is
     * one.
     */
    override fun onResume() {
        super.onResume()
        if (player == null) {
            criarPlayer()
            canalAtual?.let { tocarUrl(repo.xtreamCanais.urlCanalAoVivo(it.streamId)) }
        }
        val idx = canais.indexOf(canalAtual)
        if (idx >= 0) canaisRv.scrollToPosition(idx)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pending tune task is cancelled so it cannot run tocarCanal after the view is gone.
        tocarRunnable?.let { tocarHandler.removeCallbacks(it) }
        miniLoudness?.enabled = false
        miniLoudness?.release()
        miniLoudness = null
        player?.stop()
        player?.release()
        player = null
    }
}
