/*
 * Shows the detail screen for one film, whose stream id comes from the fragment arguments set by
 * `criar`. `onViewCreated` loads the film from the repository and `renderizar` fills the views. A
 * second coroutine then asks the API for saved progress; if there is any, the play button becomes
 * a resume button, the restart button appears and a progress bar shows. Clicks and D-pad keys lead
 * to the same play and favorite actions, and the highlighted button is tracked in `focusIndex`.
 * Playing pops this fragment off the back stack and then opens `PlayerActivity`.
 */
package com.obdaren.app.ui.detail

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.load
import com.obdaren.app.R
import com.obdaren.app.data.model.FilmeEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.player.PlayerActivity
import com.obdaren.app.util.TvKeys
import kotlinx.coroutines.launch

class MovieDetailFragment : Fragment(), KeyHandler {

    /**
     * Cast on every access, so it only works while the fragment is attached to a `MainActivity`.
     */
    private val repo: AppRepository get() = (activity as MainActivity).repo
    /**
     * Stays null until the coroutine in `onViewCreated` finishes loading; until then, OK in
     * `onTvKeyDown` does nothing.
     */
    private var filme: FilmeEntity? = null
    private var focusIndex = 0 // 0=assistir, 1=favorito

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_movie_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the method returns before the back button gets its listener, so the
        // screen stays empty.
        val streamId = arguments?.getInt("stream_id") ?: return

        view.findViewById<android.widget.Button>(R.id.btn_voltar)?.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        lifecycleScope.launch {
            filme = repo.filmes.porId(streamId)
            // If no film matches the id, the views keep their layout defaults.
            filme?.let { renderizar(it, view) }
        }
    }

    private fun renderizar(f: FilmeEntity, view: View) {
        view.findViewById<TextView>(R.id.detail_titulo).text = f.name
        view.findViewById<TextView>(R.id.detail_sinopse).text = f.plot ?: ""
        view.findViewById<TextView>(R.id.detail_ano).text = f.year ?: ""
        view.findViewById<TextView>(R.id.detail_genero).text = f.genre ?: ""
        view.findViewById<TextView>(R.id.detail_duracao).text = f.duration ?: ""

        // The rating text is shown only when the rating is non-empty, so an empty star label never
        // appears.
        val tvRating = view.findViewById<TextView>(R.id.detail_rating)
        if (!f.rating.isNullOrEmpty()) {
            tvRating.text = "★ ${f.rating}"
            tvRating.visibility = View.VISIBLE
        } else {
            tvRating.visibility = View.GONE
        }

        // Without an icon, neither the poster nor the backdrop loads and both keep whatever the
        // layout provides.
        if (!f.streamIcon.isNullOrEmpty()) {
            view.findViewById<ImageView>(R.id.detail_poster).load(f.streamIcon)
            // Backdrop usa o mesmo icon
            view.findViewById<ImageView>(R.id.detail_backdrop).load(f.streamIcon) {
                crossfade(300)
            }
        }

        val btnAssistir = view.findViewById<android.widget.Button>(R.id.btn_assistir)
        val btnRecomecar = view.findViewById<android.widget.Button>(R.id.btn_recomecar)
        val progressContainer = view.findViewById<View>(R.id.detail_progress_container)
        val progressFill = view.findViewById<View>(R.id.detail_progress_fill)

        // Verificar se tem progresso salvo
        lifecycleScope.launch {
            try {
                val perfilId = repo.perfilAtualId ?: return@launch
                val progresso = repo.texugoApi.buscarProgressoVod(perfilId, f.streamId.toString())
                // Positions of 30 or less are ignored. A position of 754 with a duration of 3000
                // gives "▶ Continuar 12:34".
                if (progresso != null && progresso.position > 30 && progresso.duration > 0) {
                    val mins = progresso.position / 60
                    val secs = progresso.position % 60
                    btnAssistir.text = "▶ Continuar $mins:${"%02d".format(secs)}"
                    btnRecomecar.visibility = View.VISIBLE
                    progressContainer.visibility = View.VISIBLE

                    // Clamped so that a position past the duration fills at most the whole parent;
                    // 754/3000 gives about 0.25.
                    val pct = (progresso.position.toFloat() / progresso.duration).coerceIn(0f, 1f)
                    // Posted so the parent width is read after layout, when it is no longer zero.
                    // A 400 px parent at 0.25 gives a 100 px fill.
                    progressFill.post {
                        val parent = progressFill.parent as? View ?: return@post
                        val lp = progressFill.layoutParams
                        lp.width = (parent.width * pct).toInt()
                        progressFill.layoutParams = lp
                    }
                }
            } catch (_: Exception) {}
        }

        btnAssistir.setOnClickListener {
            reproduzir(f)
        }
        btnRecomecar.setOnClickListener {
            reproduzirDoZero(f)
        }
        view.findViewById<android.widget.Button>(R.id.btn_favorito).setOnClickListener {
            adicionarFavorito(f)
        }

        // Applies the initial highlight, with play selected because `focusIndex` starts at 0.
        atualizarFocus(view)
    }

    private fun reproduzirDoZero(f: FilmeEntity) {
        // Apaga o progresso e toca do zero (no escopo da activity: o fragment sai da pilha ao tocar)
        requireActivity().lifecycleScope.launch {
            try {
                val perfilId = repo.perfilAtualId ?: return@launch
                repo.texugoApi.salvarProgressoVod(perfilId, f.streamId.toString(), 0, 0, f.name, f.streamIcon ?: "", false)
            } catch (_: Exception) {}
        }
        // Playback starts at once without waiting for the reset above, so both run at the same
        // time.
        reproduzir(f)
    }

    private fun reproduzir(f: FilmeEntity) {
        // A missing container extension falls back to "mp4".
        val url = repo.xtreamVod.urlFilme(f.streamId, f.containerExtension ?: "mp4")
        val intent = PlayerActivity.criarIntent(
            requireContext(), url, f.name, "vod", f.streamId
        )
        // Passa dados extras do VOD
        intent.putExtra(PlayerActivity.EXTRA_VOD_ID, f.streamId.toString())
        intent.putExtra(PlayerActivity.EXTRA_VOD_NAME, f.name)
        intent.putExtra(PlayerActivity.EXTRA_VOD_COVER, f.streamIcon ?: "")
        // The fragment is popped before the player starts, so returning from the player skips this
        // screen.
        parentFragmentManager.popBackStack()
        startActivity(intent)
    }

    private fun adicionarFavorito(f: FilmeEntity) {
        lifecycleScope.launch {
            val perfilId = repo.perfilAtualId ?: return@launch
            // Checked first so that repeated presses don't add the same film twice.
            val jaFav = repo.texugoApi.éFavorito(perfilId, "vod", f.streamId.toString())
            if (!jaFav) {
                repo.texugoApi.adicionarFavorito(perfilId, "vod", f.streamId.toString(), f.name, f.streamIcon ?: "")
            }
        }
    }

    /**
     * The default is the current view, so key handling can call this without arguments; it returns
     * if the view has already been destroyed.
     */
    private fun atualizarFocus(view: View? = this.view) {
        view ?: return
        view.findViewById<android.widget.Button>(R.id.btn_assistir)?.setBackgroundColor(
            if (focusIndex == 0) 0xFFFF3344.toInt() else 0xFF333333.toInt()
        )
        view.findViewById<android.widget.Button>(R.id.btn_favorito)?.setBackgroundColor(
            if (focusIndex == 1) 0xFFFF3344.toInt() else 0xFF333333.toInt()
        )
    }

    /**
     * Left and right only move between play (0) and favorite (1). OK acts on the highlighted one,
     * and every handled key returns true so it is consumed.
     */
    override fun onTvKeyDown(keyCode: Int): Boolean = when {
        TvKeys.isBack(keyCode) -> { parentFragmentManager.popBackStack(); true }
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> { focusIndex = 0; atualizarFocus(); true }
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> { focusIndex = 1; atualizarFocus(); true }
        TvKeys.isOk(keyCode) -> {
            filme?.let { f ->
                if (focusIndex == 0) reproduzir(f) else adicionarFavorito(f)
            }
            true
        }
        else -> false
    }

    companion object {
        /**
         * Stores the id under the same "stream_id" key that `onViewCreated` reads back.
         */
        fun criar(streamId: Int) = MovieDetailFragment().apply {
            arguments = Bundle().apply { putInt("stream_id", streamId) }
        }
    }
}
