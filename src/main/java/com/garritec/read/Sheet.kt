/*
 * Turns returned text into pages and speech chunks for a 36-column, 7-line screen, and supplies
 * the transcription prompts. tidy strips markdown first; its output feeds wrap, which counts
 * display columns through cols and width. pages chunks the wrapped lines into numbered Page
 * records. speakable splits text by character count rather than by columns. orders and question
 * pick English only for "en" and Korean for any other lang.
 */
package com.garritec.read

/**
 * 화면 한 면에 들어가는 글은 36칸 × 7줄이다.
 */
object Sheet {

    const val COLS = 36
    const val LINES = 7

    data class Page(val lines: List<String>, val at: Int, val of: Int)

    /** 전각(한글·한자·전각 기호)은 두 칸을 차지한다. */
    fun cols(c: Char): Int = when {
        /**
         * These ranges count two columns and everything else counts one, so width("한a") is 3.
         */
        c.code in 0x1100..0x115F ||
        c.code in 0x2E80..0xA4CF ||
        c.code in 0xAC00..0xD7A3 ||
        c.code in 0xF900..0xFAFF ||
        c.code in 0xFE30..0xFE6F ||
        c.code in 0xFF00..0xFF60 ||
        c.code in 0xFFE0..0xFFE6 -> 2
        else -> 1
    }

    fun width(s: String): Int = s.sumOf { cols(it) }

    /**
     * 넘어온 답에서 마크다운 표시(펜스, 굵게, 제목, 표)를 걷어 내고 읽을 글만 남긴다.
     */
    fun tidy(raw: String): String {
        val out = ArrayList<String>()
        // CRLF and lone CR both become LF before splitting, so every line ending is handled the
        // same way.
        for (line in raw.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            val t = line.trim()
            if (t.isEmpty()) {
                // 빈 줄은 문단 나눔으로 하나만 남긴다.
                if (out.isNotEmpty() && out.last().isNotEmpty()) out.add("")
                continue
            }
            // 펜스 자체만 지운다. 그 사이 줄은 손대지 않는다.
            if (t.startsWith("```")) continue

            // 굵게 표시를 지우고, 제목 표시(#)를 걷어 낸다.
            var s = t.replace("**", "").replace("__", "").trimStart('#').trim()

            // 표. 구분선은 버리고, 셀은 두 칸 띄어 잇는다.
            if (s.startsWith("|") && s.endsWith("|")) {
                // Alignment rows such as "|---|:-:|" hold only these characters and are dropped.
                if (s.all { it == '|' || it == '-' || it == ' ' || it == ':' }) continue
                // "| a | b |" becomes "a  b".
                s = s.trim('|').split('|').joinToString("  ") { it.trim() }
            }
            out.add(s)
        }
        // Trailing paragraph breaks would otherwise become empty lines at the end of the last
        // page.
        while (out.isNotEmpty() && out.last().isEmpty()) out.removeAt(out.size - 1)
        return out.joinToString("\n")
    }

    /**
     * 띄어쓰기에서만 쪼갠다. 한 줄보다 긴 단어만 글자 단위로 쪼갠다.
     */
    fun wrap(text: String, max: Int = COLS): List<String> {
        val out = ArrayList<String>()
        for (para in text.split('\n')) {
            // An empty entry from tidy survives here as an empty output line.
            if (para.isBlank()) { out.add(""); continue }   // 문단 나눔
            var line = StringBuilder()
            var w = 0
            for (word in para.split(' ').filter { it.isNotEmpty() }) {
                val ww = width(word)
                if (ww > max) {
                    // 너비 그 자체가 한 줄을 넘는다.
                    if (line.isNotEmpty()) { out.add(line.toString()); line = StringBuilder(); w = 0 }
                    var chunk = StringBuilder()
                    var cw = 0
                    for (c in word) {
                        val cc = cols(c)
                        // The word is cut by columns, not characters. A 40-column word with max 36
                        // gives one 36-column line, and the 4-column remainder stays open.
                        if (cw + cc > max) { out.add(chunk.toString()); chunk = StringBuilder(); cw = 0 }
                        chunk.append(c); cw += cc
                    }
                    // The remainder becomes the current line, so following words can join it.
                    if (chunk.isNotEmpty()) { line = chunk; w = cw }
                    continue
                }
                // The joining space counts only when the line already holds a word. With w=30 and
                // a 5-column word, 30+1+5=36 still fits.
                val sep = if (line.isEmpty()) 0 else 1
                if (w + sep + ww > max) {
                    out.add(line.toString())
                    line = StringBuilder(word); w = ww
                } else {
                    if (line.isNotEmpty()) line.append(' ')
                    line.append(word); w += sep + ww
                }
            }
            if (line.isNotEmpty()) out.add(line.toString())
        }
        return out
    }

    fun pages(text: String, cols: Int = COLS, per: Int = LINES): List<Page> {
        // Blank input still gives one empty page numbered 1 of 1.
        if (text.isBlank()) return listOf(Page(emptyList(), 1, 1))
        val lines = wrap(text, cols)
        if (lines.isEmpty()) return listOf(Page(emptyList(), 1, 1))

        // at is 1-based and of is the page total. For 15 lines with per=7, the pages are 1, 2 and
        // 3 of 3.
        return lines.chunked(per).mapIndexed { i, l -> Page(l, i + 1, lines.chunked(per).size) }
    }

    /** 말하기용으로 글을 나눈다. 조각마다 max 자를 넘지 않도록 모은다. */
    fun speakable(text: String, max: Int = 300): List<String> {
        val parts = ArrayList<String>()
        val cur = StringBuilder()
        // The split falls after . ! ? or a newline only when the next character is not one of
        // these. "Hi!! Ok." therefore gives "Hi!!" and " Ok.".
        for (t in text.split(Regex("(?<=[.!?\n])(?=[^.!?\n])"))) {
            if (t.isBlank()) continue
            // A single piece longer than max is not cut and becomes its own part. Here max counts
            // characters, not columns.
            if (cur.length + t.length > max && cur.isNotEmpty()) {
                parts.add(cur.toString().trim()); cur.setLength(0)
            }
            cur.append(t)
        }
        if (cur.isNotBlank()) parts.add(cur.toString().trim())
        return parts.filter { it.isNotBlank() }
    }

    /** 사진 속 글을 그대로 옮겨 적게 하는 지시문. */
    fun orders(lang: String): String = if (lang == "en")
        "Transcribe the text in this photo exactly as printed. Output only the text itself, keeping line and paragraph breaks. Do not summarise, translate, explain, or add headings. If part is too blurry to read, write [읽을 수 없음] there instead of guessing."
    else
        "사진에 적힌 글자를 그대로 옮겨 적는다. 글자 말고는 아무것도 쓰지 않는다. 줄과 문단이 바뀌는 자리는 그대로 둔다. 요약하거나 번역하거나 설명하지 않고, 제목이나 목록 표를 새로 붙이지 않는다. 흐려서 못 읽는 자리는 지어내지 말고 그 자리에 [읽을 수 없음] 이라고 적는다."

    fun question(lang: String): String = if (lang == "en")
        "Transcribe this."
    else
        "여기 적힌 글자를 그대로 옮겨 적어 줘."
}
