/*
 * Runs a capture-and-read screen: a tap takes one photo and holds it, a second tap sends it with a
 * prompt to Vision on a background thread, and the streamed reply is split by Sheet into pages for
 * flipping. The Stage field decides what tap, back and hold do and what draw() shows. Every change
 * to stage, text, pages or at happens on the main thread, because all worker callbacks are posted
 * through the ui handler before they touch state. Setup comes from a scanned QR and is stored in
 * Vault; until it exists, only the scanner runs.
 */
package com.garritec.read

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garritec.ask.Scan
import com.garritec.ask.Setup
import com.garritec.ask.Shot
import com.garritec.ask.Vault
import com.garritec.ask.Vision
import com.garritec.kit.HudWrap
import java.util.Locale

/**
 * 확대·읽기: 앞을 한 장 찍어 붙들고, 그 사진의 글자를 읽어 렌즈 글꼴로 쪽 나눠 보여 준다.
 *
 *   탭 → 사진 한 장 찍어 붙들기 → 한 번 더 탭 → 글자를 읽는다(스트리밍)
 *   → Sheet 가 쪽을 나눈다 → 넘겨 보고, 길게 눌러 소리로 듣는다.
 */
class MainActivity : AppCompatActivity() {

    /** 한 발짝의 자리 — 들여다보는 단계와 읽는 단계가 화면에서 다르다. */
    private enum class Stage { NEED_SETUP, IDLE, SHOT, READING, DONE, FAILED }

    private lateinit var vault: Vault
    private lateinit var shot: Shot

    private lateinit var vHead: TextView
    private lateinit var vTitle: TextView
    private lateinit var vBody: TextView
    private lateinit var vFoot: TextView

    /**
     * Read by tap(), back(), hold(), next() and draw(), so any new stage must be handled in each
     * of these when blocks.
     */
    private var stage: Stage = Stage.NEED_SETUP
    private var conf: Setup.Conf? = null
    private var scan: Scan? = null
    private var vision: Vision? = null

    /** 스트리밍 되는 글 전체와, 눈앞에 놓인 쪽. */
    private var text: String = ""
    /**
     * Rebuilt from the whole text on every streamed piece, never appended to, so page numbers can
     * shift while reading.
     */
    private var pages: List<Sheet.Page> = emptyList()
    /**
     * Zero-based index into pages; onText clamps it when a re-split yields fewer pages.
     */
    private var at = 0
    private var reason = ""

    /**
     * Set only by a successful capture and cleared by back() in SHOT or by home(); send() does
     * nothing while it is null.
     */
    private var jpeg: ByteArray? = null

    /** 말하기(TTS). 본문을 저장된 lang 으로 읽는다. */
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Toggled by speak() and cleared by stopSpeak(), or by the progress listener once the engine
     * has finished the queue by itself.
     */
    private var speaking = false

    /** TAP 을 HOLD_MS 넘게 누르고 있으면 길게 누른 것으로 본다. */
    private val HOLD_MS = 550L
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Set when holdRun fires so the following key-up does not also count as a short tap.
     */
    private var held = false
    private val holdRun = Runnable { held = true; hold() }

    private companion object {
        const val ASK_CAM = 81

        /** 읽기 답에 허락하는 최대 토큰 수. */
        const val TOKENS = 1400
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.read)
        HudWrap.attach(this)

        vHead = findViewById(R.id.head)
        vTitle = findViewById(R.id.title)
        vBody = findViewById(R.id.body)
        vFoot = findViewById(R.id.foot)

        // Shot needs both a context and a lifecycle owner; conf decides whether the first stage is
        // setup or idle.
        vault = Vault(this)
        shot = Shot(this, this)
        conf = vault.load()
        stage = if (conf == null) Stage.NEED_SETUP else Stage.IDLE

        // The engine starts asynchronously, and ttsReady turns true only on SUCCESS, so speak() is
        // a no-op until then.
        tts = TextToSpeech(this) { s ->
            if (s == TextToSpeech.SUCCESS) {
                // The language is fixed once at start from vault.lang, which is "en" or falls back
                // to Korean; a failed setLanguage still leaves TTS usable.
                runCatching { tts?.setLanguage(if (vault.lang == "en") Locale.ENGLISH else Locale.KOREAN) }
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    override fun onDone(id: String?) { if (tts?.isSpeaking != true) ui.post { speaking = false; draw() } }
                    @Deprecated("") override fun onError(id: String?) {}
                })
                ttsReady = true
            }
        }

        // begin() runs either here or after the permission reply, never both on the same launch.
        if (!camOk()) ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), ASK_CAM)
        else begin()
        draw()
    }

    override fun onDestroy() {
        // Stops the scanner, camera, pending request and speech, then drops queued posts so no
        // late callback redraws a destroyed activity.
        scan?.stop()
        shot.close()
        vision?.cancel()
        runCatching { tts?.stop(); tts?.shutdown() }
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun camOk() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        if (req != ASK_CAM) return
        if (camOk()) begin()
        else { stage = Stage.FAILED; reason = "카메라 권한이 없으면 글자를 읽을 수 없습니다"; draw() }
    }

    /** 저장본이 있으면 카메라를 연다. 없으면 QR 로 설정부터 받는다. */
    private fun begin() {
        // The camera opens only after setup; a scanner success opens it itself.
        if (conf == null) startScan() else shot.open { onFail(it) }
    }

    // ── QR 설정 ─────────────────────────────────────────────────

    private fun startScan() {
        stage = Stage.NEED_SETUP; draw()
        val s = Scan(this, this)
        // On success, setup is saved before the camera opens, so the next launch skips scanning; a
        // failure only shows its reason in the setup screen's footer.
        s.start(
            { c -> vault.save(c); conf = c; stage = Stage.IDLE; shot.open { onFail(it) }; draw() },
            { why -> reason = why; draw() }
        )
        scan = s
    }

    // ── 입력 ─────────────────────────────────────────────────────
    //
    //  - TAP : 짧게=단계별 동작(찍기/읽기/다음 쪽/처음으로), 길게=입력 배우기 또는 소리로 읽기.
    //  - NEXT: 다음 쪽.
    //  - BACK: 한 칸 물러서기(읽은 글에선 이전 쪽, 찍은 사진은 지우고 다시).

    /** 들어온 키를 전부 적어 둔다(IDLE 에서 길게 누르면 보인다). */
    private val learn = LinkedHashMap<String, Int>() // 키 이름 -> 횟수
    private var learning = false

    private fun note(what: String) {
        // Counts per key name; a repeat press bumps the count without moving the key's insertion
        // position.
        learn[what] = (learn[what] ?: 0) + 1
        // Keeps at most 20 names by dropping the earliest inserted, so with 21 distinct keys the
        // first one seen is removed.
        while (learn.size > 20) learn.remove(learn.keys.first())
    }

    override fun onKeyDown(code: Int, e: KeyEvent?): Boolean {
        val name = KeyEvent.keyCodeToString(code)
        note(name)
        // While learning, every key is only recorded and redrawn; BACK is the only way out.
        if (learning) {
            if (code == KeyEvent.KEYCODE_BACK) learning = false // 뒤로=밖으로
            draw(); return true
        }
        when (Keys.meaning(code)) {
            Keys.Act.TAP  -> {
                // Only the first down event arms the hold timer, so auto-repeat while held does
                // not restart the 550 ms countdown.
                if ((e?.repeatCount ?: 0) == 0) { held = false; ui.removeCallbacks(holdRun); ui.postDelayed(holdRun, HOLD_MS) }
                return true
            }
            Keys.Act.NEXT -> { next(); return true }
            Keys.Act.BACK -> { back(); return true }
            else -> {}
        }
        // A BACK key that is not mapped by Keys returns home from any stage except IDLE; in IDLE
        // it falls through to the system.
        if (code == KeyEvent.KEYCODE_BACK && stage != Stage.IDLE) { home(); return true }
        return super.onKeyDown(code, e)
    }

    override fun onKeyUp(code: Int, e: KeyEvent?): Boolean {
        // Releasing before HOLD_MS cancels holdRun and counts as a tap; a tap that ends learning
        // mode is ignored.
        if (code in Keys.TAP) { ui.removeCallbacks(holdRun); if (!held && !learning) tap(); held = false; return true }
        return super.onKeyUp(code, e)
    }

    private fun tap() = when (stage) {
        Stage.IDLE -> capture()     // 앞을 찍어 붙든다
        Stage.SHOT -> send()        // 붙든 사진을 읽는다
        Stage.DONE -> next()        // 쪽을 넘긴다
        Stage.FAILED -> home()
        else -> Unit
    }

    private fun next() {
        when (stage) {
            // Paging is allowed during READING too, against the pages available so far.
            Stage.DONE, Stage.READING -> if (at < pages.size - 1) { at++; draw() }
            else -> Unit
        }
    }

    /** 뒤로: 한 칸 물러선다. 들여다보는 단계면 붙들어 맨 것을 지우고, 읽은 글이면 이전 쪽. */
    private fun back() = when (stage) {
        Stage.SHOT -> { jpeg = null; stage = Stage.IDLE; draw() }
        // On the first page, back leaves the reading entirely and resets to home.
        Stage.DONE, Stage.READING -> if (at > 0) { at--; draw() } else { home() }
        else -> home()
    }

    private fun hold() = when (stage) {
        Stage.IDLE -> { learning = true; draw() }
        Stage.DONE -> speak()       // 소리로 읽는다
        else -> Unit
    }

    private fun home() {
        // Cancels and forgets the request and stops speech before clearing state; callbacks of a
        // forgotten request are dropped.
        vision?.cancel(); vision = null; stopSpeak()
        stage = if (conf == null) Stage.NEED_SETUP else Stage.IDLE
        text = ""; pages = emptyList(); at = 0; reason = ""; jpeg = null
        draw()
    }

    // ── 붙들기 → 읽기 ────────────────────────────────────────────

    /** 앞을 한 장 찍어 SHOT 단계로 붙든다. */
    private fun capture() = shot.take(
        { j, _ -> ui.post { jpeg = j; stage = Stage.SHOT; draw() } },
        { why -> ui.post { onFail(why) } }
    )

    /** 붙들었던 사진으로 글자를 읽는다. */
    private fun send() {
        val c = conf ?: return
        val j = jpeg ?: return
        // Clears the old reading before the request starts so draw() shows an empty READING page.
        stage = Stage.READING; text = ""; pages = emptyList(); at = 0; reason = ""; draw()
        // Any earlier request is cancelled so two streams cannot write into text at once.
        vision?.cancel()
        val v = Vision(c).also { vision = it }
        // The network call blocks, so it runs on its own thread; each callback hops back with
        // ui.post and is dropped once v is no longer the current request.
        Thread {
            v.ask(j, Sheet.question(vault.lang), vault.lang, object : Vision.Watcher {
                override fun piece(whole: String) { ui.post { if (vision === v) onText(whole, false) } }
                override fun done(whole: String) { ui.post { if (vision === v) onText(whole, true) } }
                override fun failed(why: String) { ui.post { if (vision === v) onFail(why) } }
            }, Sheet.orders(vault.lang), TOKENS)
        }.start()
    }

    /** 들어온 글 전체를 다시 쪽나눔 — 눈앞이 마지막 쪽이면 새 말을 따라간다. */
    private fun onText(whole: String, finished: Boolean) {
        // piece() delivers the whole text so far, not a delta, so tidy and paging run over all of
        // it each time.
        text = Sheet.tidy(whole)
        val was = pages.size
        pages = Sheet.pages(text)
        // For example, at=3 with a re-split giving 3 pages moves at to 2; with no pages it becomes
        // 0.
        if (at >= pages.size) at = maxOf(0, pages.size - 1)
        if (finished) {
            stage = Stage.DONE
            // A finished but blank reply turns into FAILED instead of an empty DONE.
            if (text.isBlank()) { reason = "글자를 찾지 못했습니다"; stage = Stage.FAILED }
        }
        // Skips redraws while the reader sits on an earlier page and the page count has not
        // changed, so the visible page does not flicker.
        if (finished || pages.size != was || at == pages.size - 1) draw()
    }

    private fun onFail(why: String) { stage = Stage.FAILED; reason = why; draw() }

    // ── 말하기 ───────────────────────────────────────────────────

    /** 읽은 본문을 소리로 읽는다. 이미 읽는 중이면 멈춘다. */
    private fun speak() {
        // Long press toggles: a second hold while speaking stops and redraws.
        if (!ttsReady || text.isBlank()) return
        if (speaking) { stopSpeak(); draw(); return }
        speaking = true
        runCatching {
            Sheet.speakable(text).forEachIndexed { i, s ->
                tts?.speak(s, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "glim-read")
            }
        }.onFailure { speaking = false }
        draw()
    }

    private fun stopSpeak() {
        speaking = false
        runCatching { tts?.stop() }
    }

    // ── 그림 ─────────────────────────────────────────────────────

    private fun draw() {
        // The header uses the hot colour for failures and for learning mode.
        val hot = stage == Stage.FAILED || learning
        vHead.setTextColor(ContextCompat.getColor(this, if (hot) R.color.lens_hot else R.color.lens_dim))

        if (learning) {
            vHead.text = "▲ 입력 배우기"
            vTitle.text = "무엇이든 눌러 보세요"
            val rows = if (learn.isEmpty()) listOf("아직 받은 입력이 없습니다.") else
                learn.entries.reversed().take(6).map { "${it.key} × ${it.value}" }
            vBody.text = rows.joinToString("\n")
            vFoot.text = "뒤로 가기로 나감"
            return
        }

        when (stage) {
            Stage.IDLE -> {
                vHead.text = "◆ 확대·읽기"
                vTitle.text = "읽을 것을 보세요"
                vBody.text = "관자놀이를 한 번 탭하면 앞을 찍습니다.\n약병, 메뉴판, 계약서처럼 작은 글씨를\n렌즈 글꼴로 다시 그려 줍니다."
                vFoot.text = "${conf?.label() ?: ""} · 길게: 입력 배우기"
            }
            Stage.SHOT -> {
                vHead.text = "◆ 확대·읽기"
                vTitle.text = "이 그림에서 읽을까요"
                vBody.text = "글자가 화면에 꽉 차게 가까이 대면\n더 잘 읽습니다."
                vFoot.text = "탭: 읽기 · 뒤로 쓸기: 다시 찍기"
            }
            Stage.DONE, Stage.READING -> drawText()
            Stage.FAILED -> {
                vHead.text = "▲ 확대·읽기"
                vTitle.text = "읽지 못했습니다"
                vBody.text = reason
                vFoot.text = "탭: 처음으로"
            }
            Stage.NEED_SETUP -> {
                vHead.text = "◆ 확대·읽기"
                vTitle.text = "설정 QR 을 보여 주세요"
                vBody.text = "보고 묻기와 **같은** QR 입니다.\n이미 넣었다면 그걸 한 번 더 보여 주면 됩니다."
                // A scan failure reason replaces the default footer hint.
                vFoot.text = reason.ifEmpty { "휴대폰으로 setup.example/setup 에서 만듭니다" }
            }
        }
    }

    private fun drawText() {
        // getOrNull covers the moment before the first piece arrives, when pages is empty.
        val p = pages.getOrNull(at)
        vHead.text = "◆ 읽은 글"
        vTitle.text = if (stage == Stage.READING) "읽는 중…" else ""
        vBody.text = p?.lines?.joinToString("\n") ?: ""
        vFoot.text = buildString {
            // Page labels come from Page.at and Page.of, not from the index at.
            if (p != null) append("${p.at} / ${p.of} 쪽")
            if (stage == Stage.READING) append(" · 받는 중")
            else {
                append(" · 쓸기: 다음")
                // The hold hint appears only once TTS is ready and reflects whether speech is
                // running.
                if (ttsReady) append(if (speaking) " · 길게: 멈춤" else " · 길게: 소리로")
            }
        }
    }
}
