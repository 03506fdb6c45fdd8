/*
 * Drives a three-column EPG screen: live categories, their channels, and a chosen channel's short
 * guide. onViewCreated loads the categories and the first category's channels. Taps, handled by
 * helper classes in this package, then run carregarCanais and carregarEpg, and those helpers also
 * read and replace the shared fields. Both the back button and the TV back key pop this fragment.
 */
package com.obdaren.app.ui.epg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.R
import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.data.model.CategoriaEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.livetv.ItemAdapter
import com.obdaren.app.util.TvKeys
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EpgFragment : Fragment(), KeyHandler {
    /**
     * Casts the host activity on each access, so it only works while the fragment is attached to
     * MainActivity.
     */
    internal val repo: AppRepository get() = (activity as MainActivity).repo
    internal var ultimaCatId: String? = null
    internal var categorias = listOf<CategoriaEntity>()
    /**
     * Row positions in the channel adapter index this list, so each load replaces it together with
     * that adapter.
     */
    internal var canais = listOf<CanalEntity>()
    internal var cargaCanais: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_epg, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val categoriasRv = view.findViewById<RecyclerView>(R.id.epg_categorias_rv)
        val canaisRv = view.findViewById<RecyclerView>(R.id.epg_canais_rv)
        val programasRv = view.findViewById<RecyclerView>(R.id.epg_programas_rv)

        categoriasRv.layoutManager = LinearLayoutManager(context)
        canaisRv.layoutManager = LinearLayoutManager(context)
        programasRv.layoutManager = LinearLayoutManager(context)

        // With FOCUS_AFTER_DESCENDANTS the list takes focus only when no row wants it, so D-pad
        // focus lands on rows.
        categoriasRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        canaisRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        view.findViewById<Button>(R.id.btn_voltar).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Search bar de canais
        val searchInput = view.findViewById<android.widget.EditText>(R.id.search_input)
        // A main-looper handler and a holder for a pending Runnable, both handed to the text
        // watcher along with the views a search result updates.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val searchRunnable = AtomicReference<Runnable?>()

        searchInput?.addTextChangedListener(
            BuscaEpgTextWatcher(searchRunnable, handler, this, canaisRv, programasRv, view)
        )

        lifecycleScope.launch {
            categorias = repo.filtrarCategorias(repo.categorias.porTipo("live"))
            categoriasRv.adapter = ItemAdapter(
                categorias.map { it.categoryName },
                CategoriaEpgClickHandler(this@EpgFragment, canaisRv, programasRv, view)
            )
            // With no categories, the channel column is left without an adapter.
            if (categorias.isNotEmpty()) carregarCanais(categorias[0].categoryId, canaisRv, programasRv, view)
        }
    }

    internal fun carregarCanais(catId: String, canaisRv: RecyclerView, programasRv: RecyclerView, view: View) {
        ultimaCatId = catId
        cargaCanais?.cancel() // uma carga anterior mais lenta não sobrescreve a lista
        cargaCanais = lifecycleScope.launch {
            canais = repo.canais.porCategoria(catId)
            canaisRv.adapter = ItemAdapter(canais.map { it.name }) { pos ->
                carregarEpg(canais[pos], programasRv, view)
            }
        }
    }

    internal fun carregarEpg(canal: CanalEntity, programasRv: RecyclerView, view: View) {
        // The name is shown at once, before the guide request finishes.
        view.findViewById<TextView>(R.id.epg_canal_nome).text = canal.name
        lifecycleScope.launch {
            try {
                val programas = repo.xtreamCanais.epgCurto(canal.streamId.toString())
                // The fragment may be detached while the request runs, and this check keeps a
                // finished request from touching the views of a screen that is gone.
                if (!isAdded) return@launch
                programasRv.adapter = EpgProgramaAdapter(programas)
            } catch (e: Exception) {
                // Any exception from the request ends here, and the guide list keeps its previous
                // adapter.
                if (!isAdded) return@launch
                view.findViewById<TextView>(R.id.epg_canal_nome).text = "${canal.name} — EPG não disponível"
            }
        }
    }

    override fun onTvKeyDown(keyCode: Int): Boolean {
        // Returning true marks the key as consumed, and other keys return false and pass on.
        if (TvKeys.isBack(keyCode)) { parentFragmentManager.popBackStack(); return true }
        return false
    }
}
