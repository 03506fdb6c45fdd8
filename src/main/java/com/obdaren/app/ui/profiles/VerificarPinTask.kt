package com.obdaren.app.ui.profiles

import com.obdaren.app.data.model.ApiProfile
import kotlinx.coroutines.CoroutineScope

/** Verifica PIN via API e, se correto, completa a seleção do perfil. */
internal class VerificarPinTask(
    private val fragment: ProfileSelectFragment,
    private val perfil: ApiProfile,
    private val pin: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val ok = fragment.repo.texugoApi.verificarPin(perfil.id, pin)
            // A wrong PIN or an error leaves the selection unchanged, and this task shows no
            // message.
            if (ok) fragment.executarSelecao(perfil)
        } catch (e: Exception) {
            // Em caso de erro, o perfil não é selecionado
        }
    }
}
