/*
 * Names the integer key codes that input handling compares against, plus predicates that group
 * them.
 */
package com.obdaren.app.util

object TvKeys {

    // Navegação D-pad
    const val UP     = 19
    const val DOWN   = 20
    const val LEFT   = 21
    const val RIGHT  = 22
    const val CENTER = 23
    const val ENTER  = 66

    // Ações
    const val BACK    = 4
    const val HOME    = 3
    const val MENU    = 82

    // Canais e mídia
    const val CH_UP       = 166  // Channel Up
    const val CH_DOWN     = 167  // Channel Down
    const val PLAY_PAUSE  = 85
    const val PLAY        = 126
    const val PAUSE       = 127
    const val STOP        = 86
    const val FAST_FWD    = 90
    const val REWIND      = 89

    // Números (0 a 9)
    const val NUM_0 = 7
    const val NUM_9 = 16

    // Teclas coloridas (situadas em controles remotos)
    const val RED    = 183
    const val GREEN  = 184
    const val YELLOW = 185
    const val BLUE   = 186

    /**
     * Only the four arrows count as navigation; CENTER is grouped with ENTER under isOk instead.
     */
    fun isNavigation(code: Int) = code in listOf(UP, DOWN, LEFT, RIGHT)
    fun isBack(code: Int) = code == BACK
    fun isChannelUp(code: Int) = code == CH_UP
    fun isChannelDown(code: Int) = code == CH_DOWN
    /**
     * Digits form one contiguous range, so numberValue subtracts NUM_0: code 12 gives 5;
     * numberValue does no range check, so a non-digit code yields a value outside 0 to 9.
     */
    fun isNumber(code: Int) = code in NUM_0..NUM_9
    fun isOk(code: Int) = code == ENTER || code == CENTER
    fun numberValue(code: Int) = code - NUM_0
}
