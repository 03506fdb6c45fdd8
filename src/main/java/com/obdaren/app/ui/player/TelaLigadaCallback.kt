/*
 * A function object that calls reconectar on its PlayerActivity when invoked.
 */
package com.obdaren.app.ui.player

internal class TelaLigadaCallback(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() { activity.reconectar() }
}
