/*
 * Binds channels into the same focusable text row that ItemAdapter builds, reusing its ViewHolder.
 * Focus and click are reported through two separate callbacks.
 */
package com.obdaren.app.ui.livetv

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.data.model.CanalEntity

/** Lista de canais: o foco pré-visualiza no mini player, o clique abre em tela cheia. */
class CanalAdapter(
    private val canais: List<CanalEntity>,
    private val onFocus: (CanalEntity) -> Unit,
    private val onClick: (CanalEntity) -> Unit
) : RecyclerView.Adapter<ItemAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemAdapter.VH(ItemAdapter.criarLinha(parent))

    override fun getItemCount() = canais.size

    override fun onBindViewHolder(holder: ItemAdapter.VH, position: Int) {
        val canal = canais[position]
        val linha = holder.texto
        // The number shown comes from the position in the list, not from the channel's server num.
        // Position 0 shows "1  Name".
        linha.text = "${position + 1}  ${canal.name}"
        linha.setOnClickListener { onClick(canal) }
        // This listener replaces the one set in criarLinha, so the text colour change is repeated
        // here alongside the focus callback.
        linha.setOnFocusChangeListener { _, hasFocus ->
            linha.setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFE0E0E0.toInt())
            if (hasFocus) onFocus(canal)
        }
    }
}
