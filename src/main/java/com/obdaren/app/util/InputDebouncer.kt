/*
 * Throttles repeated key events per key code, with a longer minimum gap for OK than for D-pad
 * presses; BACK is never throttled.
 */
package com.obdaren.app.util

import android.os.SystemClock

/**
 * Controla o tempo mínimo de processamento entre eventos de tecla.
 */
object InputDebouncer {

    private const val OK_DELAY        = 500L
    private const val DPAD_DELAY      = 150L
    private const val CHANNEL_DELAY   = 400L
    private const val DEFAULT_DELAY   = 300L

    /**
     * Time of the last accepted event for each key code; rejected presses do not update it, so the
     * gap is measured from the last accepted one. Example: D-pad accepted at 1000 ms, a press at
     * 1100 ms is dropped and one at 1160 ms passes.
     */
    private val lastEventTime = mutableMapOf<Int, Long>()

    fun shouldProcess(keyCode: Int): Boolean {
        // BACK nunca bloqueia
        if (keyCode == TvKeys.BACK) return true

        val now       = SystemClock.elapsedRealtime()
        val delay     = getDelay(keyCode)
        val lastTime  = lastEventTime[keyCode] ?: 0L

        return if (now - lastTime >= delay) {
            lastEventTime[keyCode] = now
            true
        } else {
            false
        }
    }

    private fun getDelay(keyCode: Int): Long = when (keyCode) {
        TvKeys.ENTER, TvKeys.CENTER                   -> OK_DELAY
        TvKeys.UP, TvKeys.DOWN,
        TvKeys.LEFT, TvKeys.RIGHT                     -> DPAD_DELAY
        TvKeys.CH_UP, TvKeys.CH_DOWN                  -> CHANNEL_DELAY
        else                                          -> DEFAULT_DELAY
    }

    // Reseta o estado
    fun reset() {
        lastEventTime.clear()
    }
}
