package com.obdaren.app.ui.series

import com.obdaren.app.data.model.SerieEntity

/** Ordena por seriesId, do maior para o menor. */
class SerieRecentesComparator : Comparator<SerieEntity> {
    /**
     * The arguments are swapped for descending order: ids 5 and 9 put 9 first.
     */
    override fun compare(o1: SerieEntity, o2: SerieEntity): Int = compareValues(o2.seriesId, o1.seriesId)
}
