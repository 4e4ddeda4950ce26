/*
 * Unit-tests the pure rules without Robolectric: key meanings and digits, Setup.parse, and Sheet's
 * tidy, wrap, pages, speakable and prompt choice.
 */
package com.garritec.read

import android.view.KeyEvent.*
import com.garritec.ask.Setup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** 일들이 기대는 규칙: 키 표, 설정 QR 읽기, Sheet 의 정리·줄바꿈·쪽나눔·말하기 조각. */
class RulesTest {

    @Test fun keysMapTouchpadCodesAndDigits() {
        // Only ENTER, VOLUME_DOWN and VOLUME_UP have meanings; BACK and digit keys give null.
        assertEquals(listOf(Keys.Act.TAP, Keys.Act.NEXT, Keys.Act.BACK, null, null), listOf(KEYCODE_ENTER, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP, KEYCODE_BACK, KEYCODE_0).map(Keys::meaning))
        assertEquals(listOf(0, 9, 0, 9, null, null), listOf(KEYCODE_0, KEYCODE_9, KEYCODE_NUMPAD_0, KEYCODE_NUMPAD_9, KEYCODE_ENDCALL, KEYCODE_STAR).map(Keys::digit))
    }

    @Test fun setupNeedsJsonWithUrlKeyAndModel() {
        assertNull(Setup.parse("https://example.com"))
        assertNull(Setup.parse("""{"url":"http://h/v1","model":"m"}"""))
        assertEquals(Setup.Conf("http://h/v1", "k", "m", "ko"), Setup.parse("""{"url":"http://h/v1","key":"k","model":"m"}"""))
        assertEquals("en", Setup.parse("""{"url":"u","key":"k","model":"m","lang":"en"}""")?.lang)
    }

    @Test fun tidyDropsMarkdown() {
        val raw = "```\n# 제목\n\n\n**굵게** 글\n| a | b |\n|---|:-:|\n| 1 | 2 |\n```\n\n"
        assertEquals("제목\n\n굵게 글\na  b\n1  2", Sheet.tidy(raw))
    }

    @Test fun wrapCountsHangulTwiceAndSplitsLongWords() {
        // With Hangul counted as 2, "가나다 라" is 3×2+1+2 = 9 columns, so it fills width 9 exactly.
        // "마바" moves to the next line.
        assertEquals(listOf("가나다 라", "마바"), Sheet.wrap("가나다 라 마바", 9))
        // A word longer than the width is cut into width-sized pieces, e.g. "abcdefgh" becomes
        // "abcde" and "fgh". A blank line stays as an empty line.
        assertEquals(listOf("ab", "abcde", "fgh", "", "x"), Sheet.wrap("ab abcdefgh\n\nx", 5))
    }

    @Test fun pagesAreNumberedAndBlankTextIsOneEmptyPage() {
        assertEquals(listOf(Sheet.Page(emptyList(), 1, 1)), Sheet.pages("  "))
        // Nine one-line entries with 4 lines per page give pages of 4, 4 and 1, each numbered
        // at/of.
        val p = Sheet.pages((1..9).joinToString("\n"), 36, 4)
        assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), p.map { it.at to it.of })
        assertEquals(listOf("9"), p[2].lines)
    }

    @Test fun speakableGathersWholeSentencesWithTheirSpaces() {
        // Chunks are packed up to 20 chars: "One two. Three four!" is exactly 20, so "Five six?"
        // starts a new chunk.
        assertEquals(listOf("One two. Three four!", "Five six?"), Sheet.speakable("One two. Three four! Five six?", 20))
        // A sentence longer than the limit stays whole as its own chunk rather than being split.
        assertEquals(listOf("가나\n다라.", "A very long sentence here."), Sheet.speakable("가나\n다라.\nA very long sentence here.", 8))
    }

    @Test fun promptsFollowTheLanguage() {
        assertEquals("Transcribe this.", Sheet.question("en"))
        // An unknown language falls back to the Korean orders.
        assertEquals(Sheet.orders("ko"), Sheet.orders("de"))
    }
}
