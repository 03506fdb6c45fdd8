/*
 * Builds horizontal chips in code for short label lists and reports a click by its position.
 * FocusHelper styles each chip in both the focused and the unfocused state.
 */
package com.obdaren.app.ui.movies

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.util.FocusHelper

/** Chips horizontais (categorias, temporadas); o chip é montado em código. */
class ChipAdapter(
    private val labels: List<String>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ChipAdapter.VH>() {

    /**
     * The holder wraps the chip TextView directly.
     */
    class VH(val chip: TextView) : RecyclerView.ViewHolder(chip)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val chip = TextView(parent.context).apply {
            val dp = resources.displayMetrics.density
            // The chip wraps its text, and an 8 dp end margin spaces the chips apart in a
            // horizontal row.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = (8 * dp).toInt() }
            setPadding((16 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
            textSize = 15f
            setTextColor(0xFFFFFFFF.toInt())
            isFocusable = true
            isFocusableInTouchMode = true
            // The unfocused style is applied when the chip is created, so it looks right before
            // any focus event arrives.
            FocusHelper.aplicarFocoChip(this, false)
            // Every focus change passes through FocusHelper with the new state.
            setOnFocusChangeListener { v, hasFocus -> FocusHelper.aplicarFocoChip(v, hasFocus) }
        }
        return VH(chip)
    }

    override fun getItemCount() = labels.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.chip.text = labels[position]
        // The click reports the index into labels that was captured when the chip was bound.
        holder.chip.setOnClickListener { onClick(position) }
    }
}
