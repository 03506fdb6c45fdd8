package com.obdaren.app.util

import android.os.SystemClock
import android.view.View

/**
 * Anti-double-click simples para Views do ecossistema de UI.
 * Exemplo:
 *
 * btnEntrar.setDebouncedClickListener {
 *     entrar()
 * }
 */
fun View.setDebouncedClickListener(
    delayMs: Long = 500L,
    action: (View) -> Unit
) {
    // Captured per call. Calling this again replaces the listener and starts a fresh window.
    var lastClickTime = 0L

    setOnClickListener { clickedView ->
        val now = SystemClock.elapsedRealtime()

        if (now - lastClickTime >= delayMs) {
            lastClickTime = now
            action(clickedView)
        }
    }
}
