package com.garritec.read

/**
 * 키코드를 동작으로 옮긴다. 이 표에 있는 키만 의미를 갖고, 나머지는 무시한다(null).
 */
object Keys {

    enum class Act { TAP, NEXT, BACK, HOLD }

    // --- KeyEvent 상수를 리터럴로 적는다 ---

    /** DPAD_CENTER / ENTER / NUMPAD_ENTER / BUTTON_A / SPACE / HEADSETHOOK. */
    val TAP = setOf(23, 66, 160, 96, 62, 79)

    /** DPAD_RIGHT / DPAD_DOWN / PAGE_DOWN / VOLUME_DOWN / MEDIA_NEXT. */
    val NEXT = setOf(22, 20, 93, 25, 87)

    /** DPAD_LEFT / DPAD_UP / PAGE_UP / VOLUME_UP / MEDIA_PREVIOUS. */
    val BACK = setOf(21, 19, 92, 24, 88)

    fun meaning(code: Int): Act? = when (code) {
        in TAP -> Act.TAP
        in NEXT -> Act.NEXT
        in BACK -> Act.BACK
        else -> null
    }

    /** 메인 숫자열 0~9(7~16)와 숫자패드 0~9(144~153). */
    fun digit(code: Int): Int? = when (code) {
        in 7..16 -> code - 7
        in 144..153 -> code - 144
        else -> null
    }
}
