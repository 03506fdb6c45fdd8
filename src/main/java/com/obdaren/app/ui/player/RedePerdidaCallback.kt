package com.obdaren.app.ui.player

/** "Sem conexão" -> exibe o loading. */
internal class RedePerdidaCallback(private val activity: PlayerActivity) : () -> Unit {
    /**
     * Only shows the loading text. The player itself is left as it is.
     */
    override fun invoke() { activity.mostrarLoading("Sem conexão...") }
}
