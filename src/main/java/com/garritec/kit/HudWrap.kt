/*
 * Paints the decor view black, lets content draw under the system bars and hides those bars. A
 * swipe shows them transiently, after which they hide again.
 */
package com.garritec.kit

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** 화면을 렌즈에 맞춘다: 검은 바탕, 전체 화면, 시스템 막대 숨김. */
object HudWrap {

    fun attach(activity: Activity) {
        val w = activity.window
        w.decorView.setBackgroundColor(Color.BLACK)
        WindowCompat.setDecorFitsSystemWindows(w, false)
        WindowInsetsControllerCompat(w, w.decorView).run {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}
