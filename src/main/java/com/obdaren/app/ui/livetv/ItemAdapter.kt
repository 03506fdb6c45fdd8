/*
 * Shows a list of strings as code-built TextView rows and reports a click by its position.
 * CanalAdapter reuses criarLinha and VH, so any change to the row's look or focus handling applies
 * to both lists.
 */
package com.obdaren.app.ui.livetv

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.R

/** Lista de textos (categorias, canais do EPG); a linha é montada em código. */
class ItemAdapter(
    private val items: List<String>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ItemAdapter.VH>() {

    /**
     * The holder wraps the row TextView directly, and CanalAdapter shares it.
     */
    class VH(val texto: TextView) : RecyclerView.ViewHolder(texto)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(criarLinha(parent))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.texto.text = items[position]
        // The position captured at bind time is passed on. This matches the items only as long as
        // the list is not changed after the adapter is built.
        holder.texto.setOnClickListener { onClick(position) }
    }

    companion object {
        /** Linha focável com o fundo de lista; branca quando focada. */
        fun criarLinha(parent: ViewGroup): TextView = TextView(parent.context).apply {
            // Sizes are given in dp and converted to pixels with the density. At a density of 2.0,
            // for example, 16 dp becomes 32 px.
            val dp = resources.displayMetrics.density
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = (4 * dp).toInt() }
            setPadding((16 * dp).toInt(), (10 * dp).toInt(), (16 * dp).toInt(), (10 * dp).toInt())
            textSize = 16f
            maxLines = 1
            setTextColor(0xFFE0E0E0.toInt())
            // The list_item_bg drawable supplies the row background, and the focus listener below
            // only changes the text colour.
            setBackgroundResource(R.drawable.list_item_bg)
            isFocusable = true
            // Being focusable in touch mode as well keeps the rows reachable by D-pad focus even
            // after touch input.
            isFocusableInTouchMode = true
            setOnFocusChangeListener { _, hasFocus ->
                setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFE0E0E0.toInt())
            }
        }
    }
}
