/*
 * Shows one series' details on a TV screen: it fetches the series by id, fills the header, poster,
 * synopsis and rating, then lists season chips and the chosen season's episodes. onViewCreated
 * reads the id and sets up both lists, carregarSerie fetches asynchronously and hands off to
 * renderizar, and choosing a season swaps episodios and rebuilds the episode list. Picking an
 * episode first checks the current profile's saved progress, may ask whether to resume or restart,
 * and then reproduzirEpisodio opens the player with the next episode's data attached. Episode
 * click indices are read against episodios, so that field must always hold the list currently
 * shown.
 */
package com.obdaren.app.ui.detail

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.obdaren.app.R
import com.obdaren.app.data.model.XtreamEpisode
import com.obdaren.app.data.model.XtreamSeriesInfo
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.movies.ChipAdapter
import com.obdaren.app.ui.player.PlayerActivity
import com.obdaren.app.util.TvKeys
import kotlinx.coroutines.launch

class SeriesDetailFragment : Fragment(), KeyHandler {

    /**
     * Recomputed on each access from the host activity; the cast throws if the fragment is not
     * attached to a MainActivity.
     */
    val repo get() = (activity as MainActivity).repo
    var seriesId = 0
    private var seriesInfo: XtreamSeriesInfo? = null
    private var seasonKeys: List<String> = emptyList()
    private var currentSeason = 0
    private var episodios: List<XtreamEpisode> = emptyList()

    companion object {
        // The id goes into the arguments bundle under "series_id", the key onViewCreated reads, so
        // it is kept when the system recreates the fragment.
        fun criar(seriesId: Int) = SeriesDetailFragment().apply {
            arguments = Bundle().apply { putInt("series_id", seriesId) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_series_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns only when there are no arguments, leaving the lists and back button unset; a
        // bundle without the key yields id 0.
        seriesId = arguments?.getInt("series_id") ?: return

        view.findViewById<RecyclerView>(R.id.temporadas_rv)?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Lets D-pad focus reach the child items before the RecyclerView itself takes it.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        view.findViewById<RecyclerView>(R.id.episodios_rv)?.apply {
            layoutManager = LinearLayoutManager(context)
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        view.findViewById<Button>(R.id.btn_voltar)?.setOnClickListener { parentFragmentManager.popBackStack() }

        carregarSerie()
    }

    private fun carregarSerie() {
        // If the layout lacks either view, nothing loads.
        val loading = view?.findViewById<TextView>(R.id.serie_loading) ?: return
        val content = view?.findViewById<View>(R.id.serie_content) ?: return
        loading.visibility = View.VISIBLE
        content.visibility = View.GONE

        lifecycleScope.launch {
            try {
                seriesInfo = repo.xtreamVod.serieInfo(seriesId.toString())
                // The fetch can finish after the fragment is detached, so the views are touched
                // only while it is still added.
                if (!isAdded) return@launch
                loading.visibility = View.GONE
                content.visibility = View.VISIBLE
                renderizar()
            } catch (e: Exception) {
                // On failure the content stays hidden and the loading text is replaced by the
                // error message.
                if (isAdded) loading.text = "Erro ao carregar série"
            }
        }
    }

    private fun renderizar() {
        val info = seriesInfo ?: return
        val v = view ?: return
        val dados = info.info

        v.findViewById<TextView>(R.id.serie_titulo_header)?.text = dados?.name ?: ""

        // Poster
        val poster = v.findViewById<ImageView>(R.id.serie_poster)
        // A null or empty cover skips loading, so the poster keeps whatever the layout shows.
        dados?.cover?.takeIf { it.isNotEmpty() }?.let {
            poster!!.load(it) { crossfade(200) }
        }

        v.findViewById<TextView>(R.id.serie_titulo)?.text = dados?.name ?: ""
        v.findViewById<TextView>(R.id.serie_sinopse)?.text = dados?.plot ?: ""
        dados?.rating?.takeIf { it.isNotEmpty() }?.let {
            v.findViewById<TextView>(R.id.serie_rating)?.apply {
                text = "★ ${dados.rating}"
                visibility = View.VISIBLE
            }
        }

        val episMap = info.episodes ?: emptyMap()
        // Keys are sorted by their numeric value, e.g. "10","2","1" becomes "1","2","10"; keys
        // that are not numbers map to null, which sortedBy places first.
        seasonKeys = episMap.keys.toList().sortedBy { it.toIntOrNull() }

        // Temporadas
        v.findViewById<RecyclerView>(R.id.temporadas_rv)?.apply {
            // Chip labels follow seasonKeys order, so the clicked index i picks the matching
            // season key.
            adapter = ChipAdapter(seasonKeys.map { "Temporada $it" }) { i ->
                currentSeason = i
                episodios = episMap[seasonKeys[i]] ?: emptyList()
                renderEpisodios()
                focarPrimeiroEpisodio()
            }
        }

        // Primeira temporada
        if (seasonKeys.isNotEmpty()) {
            // The first season is shown without moving focus; only a chip click moves focus to the
            // episodes.
            episodios = episMap[seasonKeys[0]] ?: emptyList()
            renderEpisodios()
        }
    }

    private fun renderEpisodios() {
        view?.findViewById<RecyclerView>(R.id.episodios_rv)?.apply {
            // The adapter is rebuilt whenever episodios changes, so index i always refers to the
            // list this adapter shows.
            adapter = EpisodioAdapter(episodios, repo) { i ->
                verificarProgressoEpisodio(episodios[i], i)
            }
        }
    }

    private fun focarPrimeiroEpisodio() {
        val rv = view?.findViewById<RecyclerView>(R.id.episodios_rv) ?: return
        // post waits for the layout pass after the adapter swap, and the extra 50 ms lets row 0
        // bind; if no holder exists yet, focus stays where it was.
        rv.post {
            rv.scrollToPosition(0)
            rv.postDelayed({ rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }, 50)
        }
    }

    private fun verificarProgressoEpisodio(ep: XtreamEpisode, posAtual: Int) {
        lifecycleScope.launch {
            try {
                // With no current profile, an empty id is sent.
                val perfilId = repo.perfilAtualId ?: ""
                val progresso = repo.texugoApi.buscarProgressoEpisódio(perfilId, ep.id)
                // The dialog appears only after more than 30 seconds watched and a known duration;
                // e.g. position 125 gives min 2, seg 5, shown as "2:05".
                if (progresso != null && progresso.position > 30 && progresso.duration > 0) {
                    val min = progresso.position / 60
                    val seg = progresso.position % 60
                    // The progress request may outlast the fragment, and requireContext would
                    // throw once it is detached.
                    if (!isAdded) return@launch
                    AlertDialog.Builder(requireContext(), android.R.style.Theme_DeviceDefault_Dialog)
                        .setTitle(ep.title ?: "Episódio ${ep.episodeNum}")
                        .setMessage("Você parou em $min:${"%02d".format(seg)}")
                        .setPositiveButton("▶ Continuar") { _, _ ->
                            reproduzirEpisodio(ep, posAtual)
                        }
                        .setNegativeButton("↺ Recomeçar") { _, _ ->
                            lifecycleScope.launch(
                                block = ZerarProgressoEpisodioTask(
                                    this@SeriesDetailFragment, perfilId, ep
                                )
                            )
                            // The reset runs in its own coroutine and playback starts at once
                            // without waiting for it to finish.
                            reproduzirEpisodio(ep, posAtual)
                        }
                        .setNeutralButton("Voltar", null)
                        .show()
                } else {
                    reproduzirEpisodio(ep, posAtual)
                }
            } catch (_: Exception) {
                // Any failure in the progress lookup falls through to plain playback, so the user
                // is never blocked.
                reproduzirEpisodio(ep, posAtual)
            }
        }
    }

    private fun reproduzirEpisodio(ep: XtreamEpisode, posAtual: Int) {
        val ext = ep.containerExtension ?: "mp4"
        val url = repo.xtreamVod.urlEpisodio(ep.id, ext)
        val info = seriesInfo?.info
        // The next episode is the following entry in the current season only; the last one gets
        // null, and then no next-episode extras are added.
        val proximoEp = episodios.getOrNull(posAtual + 1)
        val proximoUrl = proximoEp?.let { repo.xtreamVod.urlEpisodio(it.id, it.containerExtension ?: "mp4") }

        startActivity(PlayerActivity.criarIntent(
            requireContext(), url,
            ep.title ?: "Episódio ${ep.episodeNum}",
            "vod"
        ).apply {
            putExtra(PlayerActivity.EXTRA_EPISODE_ID, ep.id)
            putExtra(PlayerActivity.EXTRA_SERIES_ID, seriesId.toString())
            putExtra(PlayerActivity.EXTRA_EPISODE_TITLE, ep.title ?: "")
            putExtra(PlayerActivity.EXTRA_SERIES_NAME, info?.name ?: "")
            putExtra(PlayerActivity.EXTRA_SERIES_COVER, info?.cover ?: "")
            putExtra(PlayerActivity.EXTRA_SEASON_NUM, ep.season)
            putExtra(PlayerActivity.EXTRA_EPISODE_NUM, ep.episodeNum)
            if (proximoUrl != null && proximoEp != null) {
                putExtra(PlayerActivity.EXTRA_NEXT_EP_URL, proximoUrl)
                putExtra(PlayerActivity.EXTRA_NEXT_EP_TITLE, proximoEp.title ?: "Episódio ${proximoEp.episodeNum}")
                putExtra(PlayerActivity.EXTRA_NEXT_EP_ID, proximoEp.id)
                putExtra(PlayerActivity.EXTRA_NEXT_EP_NUM, proximoEp.episodeNum)
            }
        })
    }

    /**
     * Back pops this fragment and reports the key as handled; any other key returns false and is
     * left to the caller.
     */
    override fun onTvKeyDown(keyCode: Int): Boolean {
        return when {
            TvKeys.isBack(keyCode) -> { parentFragmentManager.popBackStack(); true }
            else -> false
        }
    }
}
