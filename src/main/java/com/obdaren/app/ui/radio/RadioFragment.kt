/*
 * Builds a titled list in code, fills it with the radio streams from the local channel catalogue,
 * and opens the chosen one in PlayerActivity as a live stream. Loading starts as the view is built
 * and runs in lifecycleScope. The Back key pops this fragment.
 */
package com.obdaren.app.ui.radio

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.livetv.ItemAdapter
import com.obdaren.app.ui.player.PlayerActivity
import com.obdaren.app.util.TvKeys
import kotlinx.coroutines.launch

/** Rádios da conta (streams ao vivo do tipo rádio); a escolhida toca no PlayerActivity como live. */
class RadioFragment : Fragment(), KeyHandler {

    /**
     * The list is kept as a field so the click callback can map the position from ItemAdapter back
     * to the same stream.
     */
    private var radios: List<CanalEntity> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val dp = ctx.resources.displayMetrics.density
        val titulo = TextView(ctx).apply {
            text = "Rádio"
            textSize = 24f
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, (16 * dp).toInt())
        }
        val lista = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // The padding here is 48 raw pixels, not converted with dp as the title's padding is.
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(0xFF0A0A12.toInt())
            addView(titulo)
            addView(lista, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Loading starts while the view is still being built, so the title and the list
            // already exist when the coroutine writes to them.
            carregar(titulo, lista)
        }
    }

    private fun carregar(titulo: TextView, lista: RecyclerView) {
        // This cast assumes the fragment is hosted by MainActivity.
        val repo = (activity as MainActivity).repo
        lifecycleScope.launch {
            // Only streams whose streamType is "radio_streams" are kept, so radios appear only
            // after a sync has stored the live streams.
            radios = repo.canais.todos().filter { it.streamType == "radio_streams" }
            // With no radios, the title changes and the list adapter is set with no items.
            if (radios.isEmpty()) titulo.text = "Rádio — nenhuma rádio disponível"
            lista.adapter = ItemAdapter(radios.map { it.name }) { i ->
                val r = radios[i]
                // The URL is built with the channels account, so it ends in .ts or .m3u8 depending
                // on that account's use_ts setting.
                val intent = PlayerActivity.criarIntent(
                    requireContext(), repo.xtreamCanais.urlCanalAoVivo(r.streamId), r.name, "live", r.streamId
                )
                // The category extra is added only when the stream has a category id.
                r.categoryId?.let { intent.putExtra(PlayerActivity.EXTRA_CATEGORY_ID, it) }
                startActivity(intent)
            }
        }
    }

    override fun onTvKeyDown(keyCode: Int): Boolean {
        // Back is consumed and pops this fragment from the parent's back stack. Any other key is
        // left for the caller to handle.
        if (TvKeys.isBack(keyCode)) { parentFragmentManager.popBackStack(); return true }
        return false
    }
}
