/*
 * Binds EPG listings to rows showing start time and title, decoding titles from Base64 and
 * colouring the programme airing now.
 */
package com.obdaren.app.ui.epg

import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.R
import com.obdaren.app.data.model.XtreamEpgListing

class EpgProgramaAdapter(private val programas: List<XtreamEpgListing>) :
    RecyclerView.Adapter<EpgProgramaAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val hora: TextView = view.findViewById(R.id.epg_hora)
        val titulo: TextView = view.findViewById(R.id.epg_titulo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_programa, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = programas[position]
        // Texto vem em Base64
        val titulo = try { String(Base64.decode(p.title ?: "", Base64.DEFAULT)) } catch (_: Exception) { p.title ?: "" }
        holder.hora.text = p.start?.let {
            // Takes characters 11 to 15 of the start string, the HH:MM part when it reads like
            // YYYY-MM-DD HH:MM:SS; shorter strings show no time.
            if (it.length >= 16) it.substring(11, 16) else ""
        } ?: ""
        holder.titulo.text = titulo
        // Destacar o programa atual
        val agora = System.currentTimeMillis() / 1000
        val startTs = p.startTimestamp?.toLongOrNull() ?: 0L
        val stopTs = p.stopTimestamp?.toLongOrNull() ?: 0L
        // Both bounds are inclusive and in seconds: start 100, stop 200 and now 150 mark it
        // current, while a missing or unparsable stop becomes 0 and is not current.
        val isAtual = startTs <= agora && stopTs >= agora
        holder.titulo.setTextColor(if (isAtual) 0xFFFF3344.toInt() else 0xFFCCCCCC.toInt())
        holder.hora.setTextColor(if (isAtual) 0xFFFF3344.toInt() else 0xFF666666.toInt())
    }

    override fun getItemCount() = programas.size
}
