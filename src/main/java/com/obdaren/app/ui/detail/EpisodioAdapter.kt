/*
 * Binds a fixed list of episodes to rows showing number, title, duration, thumbnail and a
 * watch-progress bar. Each bind starts a coroutine that asks the repository's API for the current
 * profile's saved position on that episode, then sizes the bar to match. The coroutine's Job is
 * stored on the holder so that rebinding or recycling the row cancels it. A result that arrives
 * late therefore cannot draw onto a row now showing another episode. A click reports the bound
 * position to onClick.
 */
package com.obdaren.app.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.obdaren.app.R
import com.obdaren.app.data.model.XtreamEpisode
import com.obdaren.app.data.repository.AppRepository
import kotlinx.coroutines.launch

class EpisodioAdapter(
    private val episodios: List<XtreamEpisode>,
    private val repo: AppRepository,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<EpisodioAdapter.VH>() {

    /**
     * Caches the row's view lookups once per inflated view, together with the row's pending
     * progress fetch.
     */
    class VH(view: android.view.View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView            = view.findViewById(R.id.ep_thumb)
        val num: TextView               = view.findViewById(R.id.ep_num)
        val titulo: TextView            = view.findViewById(R.id.ep_titulo)
        val duracao: TextView           = view.findViewById(R.id.ep_duracao)
        val progressContainer: FrameLayout = view.findViewById(R.id.ep_progress_container)
        val progressFill: android.view.View = view.findViewById(R.id.ep_progress_fill)
        val root: android.view.View     = view.findViewById(R.id.ep_root)
        var job: kotlinx.coroutines.Job? = null  // busca de progresso da linha
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episodio, parent, false)
        return VH(v)
    }

    override fun getItemCount() = episodios.size

    /**
     * Cancelling on recycle keeps a late progress result from touching a row that has been reused.
     */
    override fun onViewRecycled(holder: VH) { holder.job?.cancel() }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = episodios[position]

        holder.num.text    = "E${ep.episodeNum}"
        // A missing title falls back to the episode number, e.g. "Episódio 3".
        holder.titulo.text = ep.title ?: "Episódio ${ep.episodeNum}"
        holder.duracao.text = ep.info?.duration ?: ""

        val imageUrl = ep.info?.movieImage
        // A null or empty URL takes the else branch, which clears whatever the reused view last
        // displayed.
        if (!imageUrl.isNullOrEmpty()) {
            val loader = Coil.imageLoader(holder.thumb.context)
            val request = ImageRequest.Builder(holder.thumb.context)
                .data(imageUrl)
                .target(holder.thumb)
                .crossfade(true)
                .build()
            loader.enqueue(request)
            holder.thumb.visibility = View.VISIBLE
        } else {
            holder.thumb.dispose()  // carga ainda pendente do episódio anterior
            holder.thumb.setImageDrawable(null)
            // A flat dark background fills the empty thumbnail slot.
            holder.thumb.setBackgroundColor(0xFF1A1A24.toInt())
        }

        // The bar starts hidden on every bind, so a reused row never keeps the previous episode's
        // progress. It is shown only after a qualifying fetch.
        holder.progressContainer.visibility = android.view.View.GONE

        // The earlier fetch is cancelled before a new one is started for this row.
        holder.job?.cancel()
        val perfilId = repo.perfilAtualId
        // When no profile is selected, no fetch is made and the bar stays hidden.
        if (perfilId != null) {
            // The coroutine runs on the main dispatcher, so its result may update views directly.
            // Its lifetime is bounded only by the stored Job.
            holder.job = kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                try {
                    val progresso = repo.texugoApi.buscarProgressoEpisódio(
                        perfilId,
                        ep.id
                    )
                    // Positions of 30 or less are ignored. A positive duration also guards the
                    // division below.
                    if (progresso != null &&
                        progresso.position > 30 &&
                        progresso.duration > 0) {
                        holder.progressContainer.visibility = android.view.View.VISIBLE
                        // For example, position 600 and duration 2400 give 0.25. The clamp keeps a
                        // position beyond the duration at full width.
                        val pct = (progresso.position.toFloat() / progresso.duration)
                            .coerceIn(0f, 1f)
                        // Posting waits until layout has run, so the container width is measured.
                        // A width of 400 at 0.25 gives a 100-pixel fill.
                        holder.progressFill.post {
                            val w = holder.progressContainer.width
                            val params = holder.progressFill.layoutParams
                            params.width = (w * pct).toInt()
                            holder.progressFill.layoutParams = params
                        }
                    }
                } catch (_: Exception) {}
            }
        }

        holder.root.isFocusable = true
        holder.root.isFocusableInTouchMode = true
        holder.root.setBackgroundResource(R.drawable.list_item_bg)

        // The position captured here is the one this row was bound with.
        holder.root.setOnClickListener { onClick(position) }

        // While focused, the title turns white and the number red. Both revert to dimmer colors
        // when focus leaves.
        holder.root.setOnFocusChangeListener { _, hasFocus ->
            holder.titulo.setTextColor(
                if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFE0E0E0.toInt()
            )
            holder.num.setTextColor(
                if (hasFocus) 0xFFFF3344.toInt() else 0xFF666666.toInt()
            )
        }
    }
}
