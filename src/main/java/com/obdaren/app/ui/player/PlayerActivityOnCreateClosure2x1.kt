package com.obdaren.app.ui.player

internal class PlayerActivityOnCreateClosure2x1(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() { activity.reconectar() }
}
