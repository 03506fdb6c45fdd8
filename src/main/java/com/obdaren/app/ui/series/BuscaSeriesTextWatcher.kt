/*
 * Debounces search input: each edit cancels the runnable held in the shared AtomicReference and
 * posts a new one 250 ms later on the Handler. The runnable either leaves search mode when the
 * text is cleared, or stores the query, sets chip -1 and fetches matches in the fragment's
 * lifecycleScope.
 */
package com.obdaren.app.ui.series

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/** Busca com atraso de 250 ms: cada alteração do texto cancela a busca pendente e agenda uma nova. */
class BuscaSeriesTextWatcher(
    private val buscaRunnable: AtomicReference<Runnable?>,
    private val buscaHandler: Handler,
    private val fragment: SeriesListFragment,
    private val gridRv: RecyclerView,
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Null text becomes empty, and trimming makes whitespace-only input count as empty.
        val query = s?.toString()?.trim() ?: ""
        buscaRunnable.get()?.let { buscaHandler.removeCallbacks(it) }
                buscaRunnable.set(Runnable {
                    if (query.isEmpty()) {
                        // Only a cleared search (chip -1) resets to chip 1; clearing the text
                        // while a chip is selected does nothing.
                        if (fragment.chipSelecionado == -1) {
                            fragment.buscaQuery = ""; fragment.chipSelecionado = 1; fragment.itemFocadoPos = -1
                            fragment.carregarAdicionadas(gridRv)
                        }
                    } else { fragment.buscaQuery = query; fragment.chipSelecionado = -1; fragment.itemFocadoPos = -1
                        fragment.lifecycleScope.launch {
                            val achadas = fragment.repo.series.buscar(query)
                            // descarta se um chip ou uma busca mais nova veio depois
                            if (fragment.chipSelecionado != -1 || fragment.buscaQuery != query) return@launch
                            fragment.series = achadas; fragment.renderGrid(gridRv) }
                    }
                })
                // Typing "a" then "ab" within 250 ms cancels the first post, so only "ab" is
                // searched.
                buscaHandler.postDelayed(buscaRunnable.get()!!, 250)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
