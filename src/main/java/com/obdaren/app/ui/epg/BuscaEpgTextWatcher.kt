/*
 * Debounces typing in the EPG search box, then either restores the last category's channel list or
 * starts a channel search for the text. Each edit removes the pending runnable held in the shared
 * AtomicReference before posting a new one on the handler, so only the latest text runs.
 */
package com.obdaren.app.ui.epg

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

class BuscaEpgTextWatcher internal constructor(
    private val buscaRunnable: AtomicReference<Runnable?>,
    private val buscaHandler: Handler,
    private val fragment: EpgFragment,
    private val canaisRv: RecyclerView,
    private val programasRv: RecyclerView,
    private val view: View,
) : TextWatcher {
  override fun beforeTextChanged(
      s: CharSequence?,
      start: Int,
      count: Int,
      after: Int
  ) {}

  override fun onTextChanged(
      s: CharSequence?,
      start: Int,
      before: Int,
      count: Int
  ) {}

  override fun afterTextChanged(s: Editable?) {
    // Null text becomes an empty query, and the trimmed value is captured now, not when the
    // runnable later runs.
    val q = s?.toString()?.trim() ?: ""
    buscaRunnable.get()?.let { buscaHandler.removeCallbacks(it) }
    // Debounce: only the last change within 250 ms triggers the search
    val runnable =
        Runnable {
          // An emptied box reloads the channels of ultimaCatId; if no category has been loaded
          // yet, nothing happens.
          if (q.isEmpty()) {
            fragment.ultimaCatId?.let {
              fragment.carregarCanais(it, canaisRv, programasRv, view)
            }
          } else {
            // Cancelling the previous job stops an older search from finishing after a newer one.
            fragment.cargaCanais?.cancel()
            fragment.cargaCanais = fragment.lifecycleScope.launch(
                block =
                    BuscaCanaisEpgTask(
                        fragment, q, canaisRv, programasRv, view))
          }
        }
    buscaRunnable.set(runnable)
    buscaHandler.postDelayed(runnable, 250L)
  }
}
