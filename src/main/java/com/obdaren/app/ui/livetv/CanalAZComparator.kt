package com.obdaren.app.ui.livetv

import com.obdaren.app.data.model.CanalEntity

/** Ordena pelo nome, sem diferenciar maiúsculas. */
class CanalAZComparator : Comparator<CanalEntity> {
    override fun compare(o1: CanalEntity, o2: CanalEntity): Int = o1.name.compareTo(o2.name, ignoreCase = true)
}
