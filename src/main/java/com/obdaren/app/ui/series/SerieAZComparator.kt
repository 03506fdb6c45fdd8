/*
 * Sorts series alphabetically, ignoring case.
 */
package com.obdaren.app.ui.series

import com.obdaren.app.data.model.SerieEntity

/** Ordena pelo nome em minúsculas. */
class SerieAZComparator : Comparator<SerieEntity> {
    /**
     * Lowercasing both names makes "alpha" and "Alpha" compare equal.
     */
    override fun compare(o1: SerieEntity, o2: SerieEntity): Int =
        compareValues(o1.name.lowercase(), o2.name.lowercase())
}
