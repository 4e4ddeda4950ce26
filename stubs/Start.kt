/*
 * 시작(driver): Robolectric 위에서 앱을 띄운다. 기본 테스트 실행에는 잡히지 않는다(이름이 *Test 가 아니다).
 *   mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Drun="see FILE; tap; tap; next; hold"
 *   (명령을 파일로 줄 때는 -Drun.file=FILE, 한 줄에 하나)
 * 읽기 서버 대역을 127.0.0.1:-Dport(기본 8765), 열쇠 -Dkey(기본 demo-key)로 띄우고, 카메라 권한을 주고,
 * MainActivity 를 띄워 말하기 엔진의 init 을 알린 뒤, 명령(see FILE, tap, hold, next, back, home)마다
 * 렌즈의 네 줄을 찍는다. hold 뒤에는 말하기 엔진이 받은 글도 찍는다.
 */
package com.garritec.stubs

import android.Manifest
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.widget.TextView
import com.garritec.read.MainActivity
import com.garritec.read.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val server = VisionServer(Integer.getInteger("port", 8765), System.getProperty("key", "demo-key"))
        val lens = Lens.launch()
        println(lens.lines())
        val cmds = System.getProperty("run.file")?.let { File(it).readText() } ?: System.getProperty("run", "")
        for (cmd in cmds.split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $cmd")
            when (cmd.substringBefore(' ')) {
                "see" -> lens.see(File(cmd.substringAfter(' ').trim()))
                "tap" -> lens.tap()
                "hold" -> { lens.hold(); println("[말하기] ${Lens.spoken()}") }
                "next" -> lens.key(KeyEvent.KEYCODE_DPAD_RIGHT)
                "back" -> lens.key(KeyEvent.KEYCODE_DPAD_LEFT)
                "home" -> lens.key(KeyEvent.KEYCODE_BACK)
                else -> println("모르는 명령: $cmd")
            }
            println(lens.lines())
        }
        server.stop()
    }
}

/** 띄운 MainActivity 에 제 키 처리기로 키를 보내고 렌즈의 네 줄을 읽는다. 시작과 테스트가 함께 쓴다. */
class Lens(val a: MainActivity) {

    fun key(code: Int) {
        a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    fun tap() = key(KeyEvent.KEYCODE_DPAD_CENTER)

    fun hold() {
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        a.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        settle()
    }

    fun see(f: File) { EyeCamera.see(f); settle() }

    fun line(id: Int) = a.findViewById<TextView>(id).text.toString()

    fun lines() = listOf(R.id.head, R.id.title, R.id.body, R.id.foot).joinToString("\n", "──\n") { line(it) }

    /** 화면이 가라앉을 때까지(읽기가 끝날 때까지) 메인 루퍼를 돌린다. */
    fun settle() {
        val end = System.currentTimeMillis() + 120_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        while ("받는 중" in line(R.id.foot) && System.currentTimeMillis() < end)
    }

    companion object {
        fun launch(): Lens {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // 엔진이 하듯 init 을 알린다.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            return Lens(a).also { it.settle() }
        }

        fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
    }
}
