/*
 * Drives MainActivity end to end under Robolectric through Lens, which sends keys and idles until
 * the foot stops showing "받는 중". The server is a local VisionServer on a free port with key k.
 * Most tests first save a Conf pointing at that server; the QR test starts without one. Covered:
 * the key-learning screen, setup by QR, confirming and paging a read, a refused key, a denied
 * camera permission and speech on hold.
 */
package com.garritec.read

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import com.garritec.ask.Setup
import com.garritec.ask.Vault
import com.garritec.stubs.Lens
import com.garritec.stubs.VisionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

/** 일들을 MainActivity 로 처음부터 돌려 본다(카메라·읽기 서버는 stubs/ 의 대역). */
@RunWith(RobolectricTestRunner::class)
class ReadTest {

    private val data = File("src/test/resources")
    private lateinit var server: VisionServer

    /**
     * Port 0 lets the OS choose a free port; saved() reads the chosen one back through
     * server.port.
     */
    @Before fun up() { server = VisionServer(0, "k") }
    @After fun down() = server.stop()

    private fun saved(key: String = "k", lang: String = "ko") = Vault(RuntimeEnvironment.getApplication())
        .save(Setup.Conf("http://127.0.0.1:${server.port}/v1", key, "tess", lang))

    /** 저장된 설정으로 띄워 사진을 찍고 읽힌다. */
    private fun readPage(key: String = "k", lang: String = "ko"): Lens {
        saved(key, lang)
        // The first tap takes the photo and asks for confirmation; the second confirms it and
        // starts the read.
        return Lens.launch().apply { see(File(data, "page.png")); tap(); tap() }
    }

    @Test fun learnScreenListsKeysUntilSystemBack() {
        saved()
        val l = Lens.launch()
        l.hold(); l.key(KeyEvent.KEYCODE_DPAD_RIGHT); l.key(KeyEvent.KEYCODE_DPAD_RIGHT); l.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("▲ 입력 배우기", l.line(R.id.head))
        val n = KeyEvent::keyCodeToString
        // The expected order is not press order, since CENTER came first from the hold. It matches
        // ascending key codes 21, 22, 23.
        assertEquals("${n(KeyEvent.KEYCODE_DPAD_LEFT)} × 1\n${n(KeyEvent.KEYCODE_DPAD_RIGHT)} × 2\n${n(KeyEvent.KEYCODE_DPAD_CENTER)} × 1", l.line(R.id.body))
        // On this screen a tap is only recorded; the system BACK is what leaves it.
        l.tap()
        assertEquals("▲ 입력 배우기", l.line(R.id.head))
        l.key(KeyEvent.KEYCODE_BACK)
        assertEquals("읽을 것을 보세요", l.line(R.id.title))
    }

    @Test fun setupByQrIsSavedForTheNextLaunch() {
        val l = Lens.launch()
        assertEquals("설정 QR 을 보여 주세요", l.line(R.id.title))
        l.see(File(data, "other-qr.png"))
        assertEquals("설정 QR 을 보여 주세요", l.line(R.id.title))
        assertEquals("설정 QR 이 아닙니다", l.line(R.id.foot))
        l.see(File(data, "setup-qr.png"))
        assertEquals("읽을 것을 보세요", l.line(R.id.title))
        // setup-qr.png is expected to carry the model tess-kor, which leads the foot line.
        assertTrue(l.line(R.id.foot).startsWith("tess-kor ·"))
        assertEquals("읽을 것을 보세요", Lens.launch().line(R.id.title))
    }

    @Test fun readsThePhotoPageByPage() {
        saved()
        val l = Lens.launch()
        l.see(File(data, "page.png"))
        l.tap()
        assertEquals("이 그림에서 읽을까요", l.line(R.id.title))
        l.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("읽을 것을 보세요", l.line(R.id.title))
        l.tap(); l.key(KeyEvent.KEYCODE_BACK)
        assertEquals("읽을 것을 보세요", l.line(R.id.title))
        l.tap(); l.tap()
        assertTrue(l.line(R.id.body), "Take one tablet" in l.line(R.id.body))
        assertTrue(l.line(R.id.foot).startsWith("1 / "))
        val last = l.line(R.id.foot).substringAfter("/ ").substringBefore(" 쪽")
        repeat(5) { l.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertTrue(l.line(R.id.foot).startsWith("$last / $last 쪽"))
        repeat(last.toInt() - 1) { l.key(KeyEvent.KEYCODE_DPAD_LEFT) }
        assertTrue(l.line(R.id.foot).startsWith("1 / "))
        // LEFT on page 1 leaves the reading and returns to the start screen.
        l.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("읽을 것을 보세요", l.line(R.id.title))
    }

    @Test fun refusedKeyFailsWithTheServersReason() {
        val l = readPage(key = "wrong")
        assertEquals("읽지 못했습니다", l.line(R.id.title))
        assertTrue(l.line(R.id.body), "invalid api key" in l.line(R.id.body))
        l.tap()
        assertEquals("읽을 것을 보세요", l.line(R.id.title))
        // 거절이 메인 큐에 들어선 뒤에 처음으로 가면, 늦은 거절은 버려진다.
        l.tap()
        val c = KeyEvent.KEYCODE_DPAD_CENTER
        // The keys are sent without Lens.settle, so the new read is still in flight while the loop
        // below waits.
        l.a.onKeyDown(c, KeyEvent(KeyEvent.ACTION_DOWN, c)); l.a.onKeyUp(c, KeyEvent(KeyEvent.ACTION_UP, c))
        val end = System.currentTimeMillis() + 30_000
        // Spins until the refusal is queued on the main looper, or for 30 s. BACK is then handled
        // before that queued work, which must be discarded.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        l.key(KeyEvent.KEYCODE_BACK)
        assertEquals("읽을 것을 보세요", l.line(R.id.title))
    }

    @Test fun refusedCameraFails() {
        saved()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.onRequestPermissionsResult(81, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val l = Lens(a)
        assertEquals("카메라 권한이 없으면 글자를 읽을 수 없습니다", l.line(R.id.body))
        l.key(KeyEvent.KEYCODE_BACK)
        assertEquals("읽을 것을 보세요", l.line(R.id.title))
    }

    @Test fun holdSpeaksWholeSentencesUntilTheEngineIsDone() {
        val l = readPage(lang = "en")
        l.hold()
        val said = Lens.spoken()
        assertTrue(said.toString(), said.any { "Take one tablet three times a day." in it })
        // lang "en" is expected to set the speech engine to Locale.ENGLISH.
        assertEquals(Locale.ENGLISH, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentLanguage)
        assertTrue(l.line(R.id.foot).endsWith("길게: 소리로"))
        l.hold()
        // A second hold speaks the same chunks again, so the spoken list doubles.
        assertEquals(said.size * 2, Lens.spoken().size)
    }
}
