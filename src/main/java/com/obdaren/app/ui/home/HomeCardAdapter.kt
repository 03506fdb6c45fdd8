/*
 * Shows a mixed list of channels, films, series and continue-watching entries as focusable cards,
 * each with a title and a cover loaded through Coil. One tipo string covers the whole list and is
 * handed to onClick with the tapped item, so the caller decides what the click means.
 */
package com.obdaren.app.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.obdaren.app.R
import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.data.model.ContinueWatchingItem
import com.obdaren.app.data.model.FilmeEntity
import com.obdaren.app.data.model.SerieEntity

class HomeCardAdapter(
    private val items: List<Any>,
    private val tipo: String,
    private val onClick: (Any, String) -> Unit
) : RecyclerView.Adapter<HomeCardAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val card: CardView = view.findViewById(R.id.card_root)
        val imagem: ImageView = view.findViewById(R.id.card_image)
        val titulo: TextView = view.findViewById(R.id.card_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Channels and films use streamIcon, while series and continue-watching items use cover;
        // any other type gets an empty title and no image.
        val (nome, capa) = when (item) {
            is CanalEntity -> item.name to item.streamIcon
            is FilmeEntity -> item.name to item.streamIcon
            is SerieEntity -> item.name to item.cover
            is ContinueWatchingItem -> item.name to item.cover
            else -> "" to null
        }
        holder.titulo.text = nome
        if (!capa.isNullOrEmpty()) {
            holder.imagem.load(capa) { crossfade(true) }
        } else {
            holder.imagem.dispose() // card reciclado: nada da capa do item anterior
            holder.imagem.setImageDrawable(null)
            holder.imagem.setBackgroundColor(0xFF1A1A24.toInt())
        }

        // Focus is enabled on every bind so the card can take keyboard or remote focus, which the
        // listener below styles.
        holder.card.isFocusable = true
        holder.card.isFocusableInTouchMode = true
        holder.card.setOnClickListener { onClick(item, tipo) }
        // Both listeners are replaced on each bind, so a recycled card reports its current item;
        // gaining focus raises the card and adds the focus_border foreground, and losing it undoes
        // both.
        holder.card.setOnFocusChangeListener { v, hasFocus ->
            val cv = v as CardView
            if (hasFocus) {
                cv.cardElevation = 6f
                cv.setCardBackgroundColor(0xFF1A1A28.toInt())
                cv.foreground = v.context.getDrawable(R.drawable.focus_border)
            } else {
                cv.cardElevation = 0f
                cv.setCardBackgroundColor(0xFF121218.toInt())
                cv.foreground = null
            }
        }
    }

    override fun getItemCount() = items.size
}
