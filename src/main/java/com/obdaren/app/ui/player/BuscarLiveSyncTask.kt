package com.obdaren.app.ui.player

import com.obdaren.app.p2p.P2PService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Busca o `LiveSync` com timeout de 3,5s; devolve null se estourar. */
internal class BuscarLiveSyncTask(
    private val streamId: String
) : suspend (CoroutineScope) -> P2PService.LiveSync? {

    /**
     * null covers both a timeout and a null returned by fetchLiveSync; callers cannot tell them
     * apart.
     */
    override suspend fun invoke(scope: CoroutineScope): P2PService.LiveSync? =
        withTimeoutOrNull(3500) { P2PService.fetchLiveSync(streamId) }
}
