package com.garritec.read

import android.view.KeyEvent.*

/**
 * 키코드를 동작으로 옮긴다. 이 표에 있는 키만 의미를 갖고, 나머지는 무시한다(null).
 */
object Keys {

    enum class Act { TAP, NEXT, BACK, HOLD }

    /** DPAD_CENTER / ENTER / NUMPAD_ENTER / BUTTON_A / SPACE / HEADSETHOOK. */
    val TAP = setOf(KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER, KEYCODE_BUTTON_A, KEYCODE_SPACE, KEYCODE_HEADSETHOOK)

    /** DPAD_RIGHT / DPAD_DOWN / PAGE_DOWN / VOLUME_DOWN / MEDIA_NEXT. */
    val NEXT = setOf(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_PAGE_DOWN, KEYCODE_VOLUME_DOWN, KEYCODE_MEDIA_NEXT)

    /** DPAD_LEFT / DPAD_UP / PAGE_UP / VOLUME_UP / MEDIA_PREVIOUS. */
    val BACK = setOf(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP, KEYCODE_PAGE_UP, KEYCODE_VOLUME_UP, KEYCODE_MEDIA_PREVIOUS)

    fun meaning(code: Int): Act? = when (code) {
        in TAP -> Act.TAP
        in NEXT -> Act.NEXT
        in BACK -> Act.BACK
        else -> null
    }

    /** 메인 숫자열 0~9 와 숫자패드 0~9. */
    fun digit(code: Int): Int? = when (code) {
        in KEYCODE_0..KEYCODE_9 -> code - KEYCODE_0
        in KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_9 -> code - KEYCODE_NUMPAD_0
        else -> null
    }
}
