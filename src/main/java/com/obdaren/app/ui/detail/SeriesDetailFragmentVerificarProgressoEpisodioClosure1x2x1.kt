package com.obdaren.app.ui.detail

import com.obdaren.app.data.model.XtreamEpisode
import kotlinx.coroutines.CoroutineScope

internal class SeriesDetailFragmentVerificarProgressoEpisodioClosure1x2x1(
    private val fragment: SeriesDetailFragment,
    private val pid: String,
    private val ep: XtreamEpisode
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            fragment.repo.texugoApi.salvarProgressoEpisódio(pid, fragment.seriesId.toString(), ep.id, 0L, 0L,
                ep.season, ep.episodeNum, "", "", "", false)
        } catch (e: Exception) {
            // Saving progress is best-effort; failures are ignored.
        }
    }
}
