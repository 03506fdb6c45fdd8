package com.obdaren.app.ui.player

import com.obdaren.app.data.model.WatchProgress

import kotlinx.coroutines.CoroutineScope

/** Busca o progresso salvo do episódio (ou do VOD) e retoma dali se passou de 10s. */
internal class RetornarPosicaoSalvaTask(
    private val epId: String?,
    private val activity: PlayerActivity,
    private val vodId: String?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val progress: WatchProgress? = when {
                // The episode id takes priority when both ids are set. With neither set, nothing
                // is fetched.
                !epId.isNullOrEmpty() -> {
                    activity.repo.texugoApi.buscarProgressoEpisódio(activity.repo.perfilAtualId ?: "", epId)
                }
                !vodId.isNullOrEmpty() -> {
                    activity.repo.texugoApi.buscarProgressoVod(activity.repo.perfilAtualId ?: "", vodId)
                }
                else -> return
            }
            // Positions are in seconds: 95 seeks to 95000 ms. Ten seconds or less starts from the
            // beginning.
            if (progress != null && progress.position > 10) {
                // If the player was released before the fetch returned, no seek happens.
                activity.player?.seekTo(progress.position * 1000)
            }
        } catch (_: Exception) { /* sem progresso salvo, segue do início */ }
    }
}
