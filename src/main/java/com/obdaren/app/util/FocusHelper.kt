/*
 * Switches views between a focused and an unfocused look; each function sets the same properties
 * in both branches, so calling it with false undoes what true applied.
 */
package com.obdaren.app.util

import android.view.View
import androidx.cardview.widget.CardView

object FocusHelper {

    /**
     * CardViews are styled through cardElevation, card color and a foreground border drawable; any
     * other view instead gets its background resource swapped and plain elevation set.
     */
    fun aplicarFoco(view: View, focado: Boolean) {
        if (view is CardView) {
            if (focado) {
                view.cardElevation = 12f
                view.scaleX = 1.08f
                view.scaleY = 1.08f
                view.setCardBackgroundColor(0xFF1A1A28.toInt())
                // Applied as a foreground overlay, separate from the card color; the unfocused
                // branch clears it to null.
                view.foreground =
                    view.context.getDrawable(com.obdaren.app.R.drawable.focus_border)
            } else {
                view.cardElevation = 2f
                view.scaleX = 1f
                view.scaleY = 1f
                view.setCardBackgroundColor(0xFF121218.toInt())
                view.foreground = null
            }
        } else {
            if (focado) {
                view.scaleX = 1.06f
                view.scaleY = 1.06f
                view.elevation = 8f
                view.setBackgroundResource(com.obdaren.app.R.drawable.card_bg_focused)
            } else {
                view.scaleX = 1f
                view.scaleY = 1f
                view.elevation = 0f
                view.setBackgroundResource(com.obdaren.app.R.drawable.card_bg)
            }
        }
    }

    /**
     * Only swaps the background; scale and elevation are left untouched.
     */
    fun aplicarFocoChip(view: View, focado: Boolean) {
        view.setBackgroundResource(
            if (focado) com.obdaren.app.R.drawable.chip_bg_focused
            else com.obdaren.app.R.drawable.chip_bg
        )
    }

    fun aplicarFocoBotao(view: View, focado: Boolean) {
        if (focado) {
            view.setBackgroundColor(0xFFFF3344.toInt())
            view.scaleX = 1.03f
            view.scaleY = 1.03f
        } else {
            view.setBackgroundColor(0xFF2A2A35.toInt())
            view.scaleX = 1f
            view.scaleY = 1f
        }
    }

    fun aplicarFocoPerfil(view: View, focado: Boolean) {
        if (focado) {
            view.setBackgroundResource(com.obdaren.app.R.drawable.card_bg_focused)
            view.scaleX = 1.1f
            view.scaleY = 1.1f
            view.elevation = 8f
        } else {
            // Unlike aplicarFoco, losing focus leaves a transparent background rather than
            // card_bg.
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            view.scaleX = 1f
            view.scaleY = 1f
            view.elevation = 0f
        }
    }
}
