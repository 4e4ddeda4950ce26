/*
 * Sends one streaming chat/completions request holding the system orders, the question and the
 * JPEG as a base64 data URL, then reads the server-sent events line by line. Each content delta is
 * appended, and piece receives the whole text so far. The end of the stream gives done; a non-200
 * reply or an exception gives failed, in English when lang is "en" and in Korean otherwise. cancel
 * may come from another thread: it sets off and disconnects, which breaks the blocking read.
 */
package com.garritec.ask

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 사진과 물음을 읽기 서버(chat/completions, 스트리밍)에 보내고 답을 조각마다 알린다. */
class Vision(private val conf: Setup.Conf) {

    interface Watcher {
        /** 지금까지 받은 글 전체. */
        fun piece(whole: String)
        fun done(whole: String)
        fun failed(why: String)
    }

    @Volatile private var conn: HttpURLConnection? = null
    @Volatile private var off = false

    /** 부른 스레드에서 막혀 돈다. */
    fun ask(jpeg: ByteArray, question: String, lang: String, watcher: Watcher, orders: String, tokens: Int) {
        val en = lang == "en"
        val image = JSONObject().put("url", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))
        val user = JSONArray()
            .put(JSONObject().put("type", "text").put("text", question))
            .put(JSONObject().put("type", "image_url").put("image_url", image))
        val body = JSONObject().put("model", conf.model).put("max_tokens", tokens).put("stream", true)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", orders))
                .put(JSONObject().put("role", "user").put("content", user)))
        val whole = StringBuilder()
        try {
            val c = (URL("${conf.url}/chat/completions").openConnection() as HttpURLConnection).also { conn = it }
            // off is checked after conn is published. A cancel that came before this point stops
            // here, and one that comes after can disconnect the live connection.
            if (off) return
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("Authorization", "Bearer ${conf.key}")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            if (code != 200) {
                val msg = runCatching {
                    // Prefers error.message from a JSON body, e.g. "invalid api key" on a 401. A
                    // missing or differently shaped body falls back to the HTTP status text.
                    JSONObject(c.errorStream.bufferedReader().readText()).getJSONObject("error").getString("message")
                }.getOrDefault(c.responseMessage ?: "")
                if (!off) watcher.failed(if (en) "Server refused ($code): $msg" else "서버가 거절했습니다($code): $msg")
                return
            }
            c.inputStream.bufferedReader().useLines { lines ->
                for (l in lines) {
                    if (off) return
                    if (!l.startsWith("data:")) continue
                    val d = l.removePrefix("data:").trim()
                    if (d == "[DONE]") break
                    val delta = JSONObject(d).getJSONArray("choices").optJSONObject(0)?.optJSONObject("delta")
                    // A delta without string content, such as a role-only or null-content chunk,
                    // is skipped without calling piece.
                    val p = delta?.opt("content") as? String ?: continue
                    whole.append(p)
                    watcher.piece(whole.toString())
                }
            }
            if (!off) watcher.done(whole.toString())
        } catch (e: Exception) {
            if (!off) watcher.failed(if (en) "Connection lost: ${e.message}" else "연결이 끊겼습니다: ${e.message}")
        } finally {
            conn?.disconnect()
        }
    }

    /** 끊는다. 그 뒤로는 Watcher 를 부르지 않는다. */
    fun cancel() {
        off = true
        conn?.disconnect()
    }
}
