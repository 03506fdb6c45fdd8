/*
 * Acts as a suspend function that saves zero progress for one episode of the fragment's series
 * under the given profile.
 */
package com.obdaren.app.ui.detail

import com.obdaren.app.data.model.XtreamEpisode
import kotlinx.coroutines.CoroutineScope

internal class ZerarProgressoEpisodioTask(
    private val fragment: SeriesDetailFragment,
    private val perfilId: String,
    private val ep: XtreamEpisode
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Both progress values are 0L, and the series id is sent as a string along with the
            // episode's season and number.
            fragment.repo.texugoApi.salvarProgressoEpisódio(perfilId, fragment.seriesId.toString(), ep.id, 0L, 0L,
                ep.season, ep.episodeNum, "", "", "", false)
        } catch (e: Exception) {
            // Saving progress is best-effort; failures are ignored.
        }
    }
}
