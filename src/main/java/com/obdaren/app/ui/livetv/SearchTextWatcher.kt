package com.obdaren.app.ui.livetv

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Busca de canais com atraso de 250 ms: cada alteração cancela a busca pendente.
 * Texto vazio volta para a última categoria (ou os favoritos).
 */
class SearchTextWatcher(
    private var pending: Runnable?,
    private val handler: Handler,
    private val fragment: LiveTvFragment
) : TextWatcher {
    /**
     * The latest search job of this watcher, cancelled by the next search that runs.
     */
    private var busca: Job? = null

    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim() ?: ""
        // Drops the search from an earlier keystroke that has not run yet.
        pending?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            busca?.cancel() // uma busca anterior mais lenta não sobrescreve a lista
            if (q.isEmpty()) {
                // If favorites were not the last selection and no category was ever chosen,
                // nothing reloads.
                if (fragment.ultimaSelecaoFavoritos) fragment.carregarFavoritos()
                else fragment.ultimaCatId?.let { fragment.carregarCanais(it) }
            } else {
                busca = fragment.lifecycleScope.launch {
                    fragment.canais = fragment.repo.canais.buscar(q)
                    fragment.renderCanais()
                }
            }
        }
        // Remembered so the next keystroke can remove it from the handler.
        pending = runnable
        handler.postDelayed(runnable, 250L)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
