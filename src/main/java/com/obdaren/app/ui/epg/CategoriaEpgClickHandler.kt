/*
 * Turns a tapped category position into a channel load by indexing fragment.categorias, so an
 * out-of-range position throws.
 */
package com.obdaren.app.ui.epg

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class CategoriaEpgClickHandler(
    private val fragment: EpgFragment,
    private val canaisRv: RecyclerView,
    private val programasRv: RecyclerView,
    private val view: View,
) : (Int) -> Unit {
  override fun invoke(i: Int) {
    val cat = fragment.categorias[i]
    fragment.carregarCanais(cat.categoryId, canaisRv, programasRv, view)
  }
}
