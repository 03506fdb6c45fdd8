package com.obdaren.app.ui.series

import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.data.model.CategoriaEntity

/**
 * Filtro de categoria adulta: confere o PIN informado. Se acertar, seleciona o chip, limpa o foco e
 * recarrega a grade com as séries da categoria; se errar, não faz nada.
 * @property fragment fragment dona
 * @property pos posição do chip de categoria clicado
 * @property cat categoria clicada (filtrada por id ao recarregar)
 * @property gridRv a grade onde as séries filtradas são renderizadas
 */
class CategoriaAdultaPinCallback(
    private val fragment: SeriesListFragment,
    private val pos: Int,
    private val cat: CategoriaEntity,
    private val gridRv: RecyclerView,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        // Exact string comparison with the stored adult PIN.
        if (pin == fragment.repo.pinAdulto) {
            fragment.chipSelecionado = pos
            // -1 means no item is focused in the reloaded grid.
            fragment.itemFocadoPos = -1
            fragment.carregarSeries(cat.categoryId, gridRv)
        }
    }
}
