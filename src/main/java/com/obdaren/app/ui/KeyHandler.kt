package com.obdaren.app.ui

/**
 * Fragments implementam esta interface pra interceptar teclas remotas
 * (VOLTAR, OK, direcionais etc.). Activity chama onTvKeyDown em cada
 * onKeyDown antes de usar tratamento padrão — permitindo que Fragment
 * intercepte ações como "VOLTAR".
 */
interface KeyHandler { fun onTvKeyDown(keyCode: Int): Boolean }
