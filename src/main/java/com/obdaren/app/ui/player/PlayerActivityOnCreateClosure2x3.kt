package com.obdaren.app.ui.player

/** "Sem conexão" -> exibe o loading. */
internal class PlayerActivityOnCreateClosure2x3(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() { activity.mostrarLoading("Sem conexão...") }
}
