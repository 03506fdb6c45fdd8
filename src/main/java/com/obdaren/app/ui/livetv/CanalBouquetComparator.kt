package com.obdaren.app.ui.livetv

import com.obdaren.app.data.model.CanalEntity

/** Ordem do servidor (o "num" do canal na lista Xtream). */
class CanalBouquetComparator : Comparator<CanalEntity> {
    override fun compare(o1: CanalEntity, o2: CanalEntity): Int = compareValues(o1.num, o2.num)
}
