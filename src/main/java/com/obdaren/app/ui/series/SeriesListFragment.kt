/*
 * Shows a TV grid of series under a horizontal chip bar. Chip 0 loads continue-watching episodes
 * from the remote API, chip 1 the 50 most recently added series, and chips from 2 onward one local
 * category each; adult categories ask for a PIN when one is set. Each loader replaces `series` and
 * then calls renderGrid, which rebuilds the adapter and restores focus. chipSelecionado,
 * buscaQuery and itemFocadoPos live on the fragment instance rather than the view, so
 * restaurarSelecao can reload the same source when the view is recreated.
 */
package com.obdaren.app.ui.series

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.R
import com.obdaren.app.data.model.CategoriaEntity
import com.obdaren.app.data.model.SerieEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.common.PinDialog
import com.obdaren.app.ui.detail.SeriesDetailFragment
import com.obdaren.app.ui.home.HomeCardAdapter
import com.obdaren.app.ui.movies.ChipAdapter
import com.obdaren.app.util.TvKeys
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

class SeriesListFragment : Fragment(), KeyHandler {
    /**
     * Looked up through the host activity on every access, so it fails unless the fragment is
     * attached to a MainActivity.
     */
    internal val repo: AppRepository get() = (activity as MainActivity).repo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_grid_page, container, false)

    /**
     * A category's index here is its chip position minus 2.
     */
    private var categorias: List<CategoriaEntity> = emptyList()
    internal var series: List<SerieEntity> = emptyList()
    /**
     * 0 means continue watching, 1 means recently added (the default), and 2 or more means
     * categorias[value - 2]; -1 with a non-empty buscaQuery means search mode.
     */
    internal var chipSelecionado = 1
    /**
     * Adapter position to refocus after the next renderGrid; -1 means none, and it is reset
     * whenever the source or the order changes.
     */
    internal var itemFocadoPos = -1
    internal var buscaQuery = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.page_title).text = "Séries"

        val catRv    = view.findViewById<RecyclerView>(R.id.categorias_bar)
        val gridRv   = view.findViewById<RecyclerView>(R.id.content_grid)

        catRv.layoutManager  = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        gridRv.layoutManager = GridLayoutManager(context, 6)

        catRv.descendantFocusability  = ViewGroup.FOCUS_AFTER_DESCENDANTS
        gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        view.findViewById<Button>(R.id.btn_voltar)?.setOnClickListener { parentFragmentManager.popBackStack() }

        // Botões de ordenação
        view.findViewById<Button>(R.id.btn_recentes)?.setOnClickListener {
            // Sorting only reorders the list already in memory without reloading it, and the focus
            // is cleared because positions shift.
            series = series.sortedWith(SerieRecentesComparator())
            itemFocadoPos = -1
            renderGrid(gridRv)
        }
        view.findViewById<Button>(R.id.btn_az)?.setOnClickListener {
            series = series.sortedWith(SerieAZComparator())
            itemFocadoPos = -1
            renderGrid(gridRv)
        }

        // Input de busca manual
        val searchInput = view.findViewById<EditText>(R.id.search_input)
        // The text is restored before the watcher is attached, so restoring it does not start a
        // new search.
        if (buscaQuery.isNotEmpty()) searchInput?.setText(buscaQuery)

        val handler = Handler(Looper.getMainLooper())
        // Busca pendente, compartilhada com o listener de texto
        val currentRunnable = AtomicReference<Runnable?>()

        searchInput?.addTextChangedListener(
            BuscaSeriesTextWatcher(currentRunnable, handler, this, gridRv)
        )

        lifecycleScope.launch {
            // Categories must be loaded before restaurarSelecao, because chip indices from 2 up
            // index into this list.
            categorias = repo.filtrarCategorias(repo.categorias.porTipo("series"))
            renderCategorias(catRv, gridRv)
            restaurarSelecao(gridRv)
        }
    }

    private fun restaurarSelecao(gridRv: RecyclerView) {
        when {
            chipSelecionado == -1 && buscaQuery.isNotEmpty() -> {
                lifecycleScope.launch {
                    series = repo.series.buscar(buscaQuery)
                    renderGrid(gridRv)
                }
            }
            chipSelecionado == 0 -> carregarContinuarAssistindo(gridRv)
            chipSelecionado == 1 -> carregarAdicionadas(gridRv)
            chipSelecionado >= 2 -> {
                // For example, chip 5 maps to categorias[3]; if the category list has shrunk so
                // that the index falls outside it, the grid falls back to recently added.
                val idx = chipSelecionado - 2
                if (idx >= 0 && idx < categorias.size)
                    carregarSeries(categorias[idx].categoryId, gridRv)
                else carregarAdicionadas(gridRv)
            }
            else -> carregarAdicionadas(gridRv)
        }
    }

    private fun renderCategorias(catRv: RecyclerView, gridRv: RecyclerView) {
        // The two fixed labels shift every category by 2, which matches the offset used in
        // restaurarSelecao and below.
        val labels = mutableListOf("Continuar", "Adicionados").apply {
            addAll(categorias.map { it.categoryName })
        }
        catRv.adapter = ChipAdapter(labels) { pos ->
            when (pos) {
                0 -> {
                    chipSelecionado = 0
                    itemFocadoPos = -1
                    carregarContinuarAssistindo(gridRv)
                }
                1 -> {
                    chipSelecionado = 1
                    itemFocadoPos = -1
                    carregarAdicionadas(gridRv)
                }
                else -> {
                    val cat = categorias[pos - 2]
                    // The PIN is asked only when the category is adult and a PIN is configured;
                    // the position and category are handed to CategoriaAdultaPinCallback instead
                    // of being applied here.
                    if (repo.éCategoriaAdulta(cat.categoryName) && repo.pinAdulto.isNotEmpty()) {
                        PinDialog.mostrar(
                            requireContext(), "PIN adulto",
                            CategoriaAdultaPinCallback(this, pos, cat, gridRv)
                        )
                    } else {
                        chipSelecionado = pos
                        itemFocadoPos = -1
                        carregarSeries(cat.categoryId, gridRv)
                    }
                }
            }
        }
    }

    private fun carregarContinuarAssistindo(gridRv: RecyclerView) {
        lifecycleScope.launch {
            try {
                // With no current profile nothing loads, and the grid keeps its previous content.
                val perfilId = repo.perfilAtualId ?: return@launch
                val items = repo.texugoApi.continuarAssistindo(perfilId)
                series = items
                    .filter { it.type == "episode" }
                    .distinctBy { it.seriesId }
                    .map {
                        // A missing or non-numeric id becomes 0, which skips the local lookup.
                        val id = it.seriesId?.toIntOrNull() ?: 0
                        // Prefere o nome do catálogo local; senão remove o sufixo SxxExx do episódio
                        val nome = (if (id > 0) repo.series.porId(id)?.name else null)
                            ?: it.name.replace(Regex("""\s*[-–]?\s*S\d+E\d+\s*$""", RegexOption.IGNORE_CASE), "").trim()
                        SerieEntity(id, nome, it.cover, null, null, null, null, null)
                    }
                renderGrid(gridRv)
            } catch (e: Exception) { /* silenciar */ }
        }
    }

    internal fun carregarAdicionadas(gridRv: RecyclerView) {
        lifecycleScope.launch {
            series = repo.series.adicionadasRecentemente(50)
            renderGrid(gridRv)
        }
    }

    internal fun carregarSeries(catId: String, gridRv: RecyclerView) {
        lifecycleScope.launch {
            series = repo.series.porCategoria(catId)
            renderGrid(gridRv)
        }
    }

    internal fun renderGrid(gridRv: RecyclerView) {
        gridRv.adapter = HomeCardAdapter(series, "serie") { item, _ ->
            val s = item as SerieEntity
            // Stored so that the rebuilt grid refocuses this card when the user returns; with
            // duplicate entries, indexOf gives the first match.
            itemFocadoPos = series.indexOf(s)
            (activity as? MainActivity)?.trocarFragmentComBackStack(
                SeriesDetailFragment.criar(s.seriesId)
            )
        }
        val pos = itemFocadoPos
        if (pos >= 0 && pos < series.size) {
            // The first post waits for the new adapter to lay out before scrolling. The nested
            // post waits for the scrolled row to be bound before focusing it; if that view holder
            // is still absent, the focus request is skipped.
            gridRv.post {
                gridRv.scrollToPosition(pos)
                gridRv.post { gridRv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
            }
        }
    }

    /**
     * Only Back is consumed here; every other key returns false so the default handling still
     * applies.
     */
    override fun onTvKeyDown(keyCode: Int) = when {
        TvKeys.isBack(keyCode) -> { parentFragmentManager.popBackStack(); true }
        else -> false
    }
}
