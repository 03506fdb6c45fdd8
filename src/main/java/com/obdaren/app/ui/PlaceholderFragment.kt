/*
 * Shows one text, read from the "texto" argument that create stores, as a plain TextView built in
 * code with no layout file.
 */
package com.obdaren.app.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Fragment genérico de placeholder — exibe o texto recebido em "texto".
 */
class PlaceholderFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return TextView(context).apply {
            // Falls back to "..." when the fragment was built without create or the argument is
            // missing.
            text = arguments?.getString("texto") ?: "..."
            textSize = 20f
            setTextColor(Color.WHITE)
            setPadding(48, 48, 48, 48)
            setBackgroundColor(0xFF0A0A12.toInt())
        }
    }

    companion object {
        /**
         * Passing the text through arguments instead of a field keeps it when Android recreates
         * the fragment.
         */
        fun create(texto: String): PlaceholderFragment = PlaceholderFragment().apply {
            arguments = Bundle().apply { putString("texto", texto) }
        }
    }
}
