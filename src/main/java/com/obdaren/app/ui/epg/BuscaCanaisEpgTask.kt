/*
 * Runs a channel search as a suspending function value: results for the query replace the
 * fragment's channel list and the channel column's adapter.
 */
package com.obdaren.app.ui.epg

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.ui.livetv.ItemAdapter
import kotlinx.coroutines.CoroutineScope

// Busca canais pelo texto digitado e mostra o resultado na lista de canais
internal class BuscaCanaisEpgTask(
    private val fragment: EpgFragment,
    private val q: String,
    private val canaisRv: RecyclerView,
    private val programasRv: RecyclerView,
    private val view: View
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.canais = fragment.repo.canais.buscar(q)
        // A tap reads fragment.canais at tap time and loads that channel's EPG into the programs
        // column.
        canaisRv.adapter = ItemAdapter(fragment.canais.map { it.name }) { pos ->
            fragment.carregarEpg(fragment.canais[pos], programasRv, view)
        }
    }
}
