/*
 * Shows a page of movies as a six-column grid, with a horizontal chip bar for "Continuar",
 * "Adicionados" and one chip per VOD category from the repository. Choosing a chip, typing a
 * search or pressing a sort button replaces the shared filmes list and rebuilds the grid adapter
 * through renderGrid. The chipSelecionado, itemFocadoPos and buscaQuery fields outlive the view,
 * so when the view is recreated restaurarSelecao reloads the same list and renderGrid puts focus
 * back on the last opened card. Search input is debounced by 600 ms, and a search result that
 * arrives after the selection changed is dropped.
 */
package com.obdaren.app.ui.movies

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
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
import com.obdaren.app.data.model.FilmeEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.common.PinDialog
import com.obdaren.app.ui.detail.MovieDetailFragment
import com.obdaren.app.ui.home.HomeCardAdapter
import com.obdaren.app.util.TvKeys
import kotlinx.coroutines.launch

class MoviesFragment : Fragment(), KeyHandler {

    /**
     * Casts the host activity on every access, so this only works while the fragment is attached
     * to a MainActivity.
     */
    private val repo: AppRepository get() = (activity as MainActivity).repo
    private var categorias: List<CategoriaEntity> = emptyList()
    private var filmes: List<FilmeEntity> = emptyList()

    // estado salvo pra restaurar quando a view for recriada
    private var chipSelecionado = 1 // -1=busca, 0=continuar, 1=adicionados, 2+=categorias
    /**
     * Position in filmes of the last opened card; -1 turns off focus restore. Every change of list
     * source or order resets it, because an old position would point at a different movie in the
     * new list.
     */
    private var itemFocadoPos = -1
    private var buscaQuery = ""
    private val PSEUDO_CAT_ADICIONADOS = "__adicionados__"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_grid_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.page_title).text = "Filmes"

        val categoriasRv = view.findViewById<RecyclerView>(R.id.categorias_bar)
        val gridRv = view.findViewById<RecyclerView>(R.id.content_grid)
        categoriasRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        gridRv.layoutManager = GridLayoutManager(context, 6)

        categoriasRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        view.findViewById<Button>(R.id.btn_voltar)?.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        view.findViewById<Button>(R.id.btn_recentes)?.setOnClickListener {
            // Sorts whatever list is showing, whether it came from a chip or a search; the next
            // chip load replaces the sorted list.
            filmes = filmes.sortedByDescending { it.added }
            itemFocadoPos = -1
            renderGrid(gridRv)
        }

        view.findViewById<Button>(R.id.btn_az)?.setOnClickListener {
            filmes = filmes.sortedBy { it.name }
            itemFocadoPos = -1
            renderGrid(gridRv)
        }

        // restaura texto da busca se tinha antes
        val etBusca = view.findViewById<EditText>(R.id.search_input)
        // The text is set before the TextWatcher below is added, so restoring it does not start
        // another debounced search.
        if (buscaQuery.isNotEmpty() && etBusca != null) {
            etBusca.setText(buscaQuery)
        }

        // debounce da busca
        val searchHandler = Handler(Looper.getMainLooper())
        var searchRunnable: Runnable? = null
        etBusca?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Cancels the pending search so only the last edit within 600 ms runs; typing "ab"
                // and then "abc" quickly searches only "abc".
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                val query = s?.toString()?.trim() ?: ""
                searchRunnable = Runnable {
                    buscaQuery = query
                    // Clearing the field returns to the Adicionados chip.
                    if (query.isEmpty()) {
                        chipSelecionado = 1
                        itemFocadoPos = -1
                        carregarAdicionados(gridRv)
                    } else {
                        chipSelecionado = -1
                        itemFocadoPos = -1
                        lifecycleScope.launch {
                            val achados = repo.filmes.buscar(query)
                            // descarta se um chip ou uma busca mais nova veio depois
                            if (chipSelecionado != -1 || buscaQuery != query) return@launch
                            filmes = achados
                            renderGrid(gridRv)
                        }
                    }
                }
                searchHandler.postDelayed(searchRunnable!!, 600)
            }
        })

        // carrega
        lifecycleScope.launch {
            // Categories must be loaded before restaurarSelecao runs, because it checks a saved
            // category chip against categorias.indices.
            categorias = repo.filtrarCategorias(repo.categorias.porTipo("vod"))
            renderCategorias(categoriasRv, gridRv)
            restaurarSelecao(gridRv)
        }
    }

    // restaura o chip selecionado (e a busca) quando a view é recriada
    private fun restaurarSelecao(gridRv: RecyclerView) {
        when {
            // A search state with an empty query falls through to the else branch and shows
            // Adicionados.
            chipSelecionado == -1 && buscaQuery.isNotEmpty() -> {
                // restaura busca
                lifecycleScope.launch {
                    filmes = repo.filmes.buscar(buscaQuery)
                    renderGrid(gridRv)
                }
            }
            chipSelecionado == 0 -> carregarContinuarAssistindo(gridRv)
            chipSelecionado == 1 -> carregarAdicionados(gridRv)
            chipSelecionado >= 2 -> {
                val idx = chipSelecionado - 2
                // If the saved index no longer fits the category list, Adicionados is shown, but
                // chipSelecionado keeps its old value.
                if (idx in categorias.indices) carregarFilmes(categorias[idx].categoryId, gridRv)
                else carregarAdicionados(gridRv)
            }
            else -> carregarAdicionados(gridRv)
        }
    }

    private fun renderCategorias(categoriasRv: RecyclerView, gridRv: RecyclerView) {
        // Two fixed chips come first, so the index the ChipAdapter reports lines up with the
        // chipSelecionado encoding.
        val nomes = mutableListOf("Continuar", "Adicionados").apply {
            addAll(categorias.map { it.categoryName })
        }
        categoriasRv.adapter = ChipAdapter(nomes) { idx ->
            when {
                idx == 0 -> {
                    chipSelecionado = 0
                    itemFocadoPos = -1
                    carregarContinuarAssistindo(gridRv)
                }
                idx == 1 -> {
                    chipSelecionado = 1
                    itemFocadoPos = -1
                    carregarAdicionados(gridRv)
                }
                else -> {
                    val cat = categorias[idx - 2]
                    // The PIN is asked only for an adult category when a PIN is set; a wrong PIN
                    // leaves the chip, focus and grid as they were.
                    if (repo.éCategoriaAdulta(cat.categoryName) && repo.pinAdulto.isNotEmpty()) {
                        PinDialog.mostrar(requireContext(), "PIN adulto") { pin ->
                            if (pin == repo.pinAdulto) { chipSelecionado = idx; itemFocadoPos = -1; carregarFilmes(cat.categoryId, gridRv) }
                        }
                    } else {
                        chipSelecionado = idx
                        itemFocadoPos = -1
                        carregarFilmes(cat.categoryId, gridRv)
                    }
                }
            }
        }
    }

    private fun carregarContinuarAssistindo(gridRv: RecyclerView) {
        lifecycleScope.launch {
            try {
                // With no current profile nothing loads and the grid keeps its previous list.
                val perfilId = repo.perfilAtualId ?: return@launch
                val items = repo.texugoApi.continuarAssistindo(perfilId)
                // Only "vod" items are kept, and each becomes a FilmeEntity with just id, name and
                // cover; an id such as "123" becomes 123, while a non-numeric one becomes 0.
                filmes = items.filter { it.type == "vod" }.map { i ->
                    FilmeEntity(i.id.toIntOrNull() ?: 0, 0, i.name, i.cover, null, null, null, null, null, null, null)
                }
                renderGrid(gridRv)
            } catch (e: Exception) {}
        }
    }

    private fun carregarAdicionados(gridRv: RecyclerView) {
        lifecycleScope.launch {
            // Loads at most the 50 most recently added movies.
            filmes = repo.filmes.adicionadosRecentemente(50)
            renderGrid(gridRv)
        }
    }

    private fun carregarFilmes(catId: String, gridRv: RecyclerView) {
        lifecycleScope.launch {
            filmes = repo.filmes.porCategoria(catId)
            renderGrid(gridRv)
        }
    }

    private fun renderGrid(gridRv: RecyclerView) {
        gridRv.adapter = HomeCardAdapter(filmes, "filme") { item, _ ->
            val filme = item as FilmeEntity
            // Records where the clicked movie sits in the current list, so returning from the
            // detail screen can refocus that card.
            itemFocadoPos = filmes.indexOf(filme)
            (activity as? MainActivity)?.trocarFragmentComBackStack(
                MovieDetailFragment.criar(filme.streamId)
            )
        }
        // restaura foco e scroll no card certo
        val pos = itemFocadoPos
        // The saved position is used only if it still fits the new list; for example, position 8
        // in a list of 5 movies does nothing.
        if (pos >= 0 && pos < filmes.size) {
            // The first post waits for the new adapter's layout before scrolling, and the second
            // waits for the scrolled layout so the view holder exists. If the holder is still
            // missing, no card gets focus.
            gridRv.post {
                gridRv.scrollToPosition(pos)
                gridRv.post {
                    gridRv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
                }
            }
        }
    }

    /**
     * Back pops this page off the back stack, and other keys return false so the caller can handle
     * them.
     */
    override fun onTvKeyDown(keyCode: Int): Boolean {
        if (TvKeys.isBack(keyCode)) {
            parentFragmentManager.popBackStack()
            return true
        }
        return false
    }
}
