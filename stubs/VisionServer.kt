/*
 * 읽기 서버 대역(stand-in): 127.0.0.1 의 작은 HTTP 서버. POST /v1/chat/completions 에서 열쇠를 확인하고
 * (틀리면 401 과 JSON 오류), 요청의 사진을 Debian 의 tesseract-ocr(kor+eng)로 실제로 읽어
 * 그 글을 server-sent events 로 한 줄씩 흘려보낸 뒤 [DONE] 을 보낸다.
 */
package com.garritec.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

class VisionServer(port: Int, private val key: String) {

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port

    init {
        http.createContext("/v1/chat/completions") { ex -> ex.use { answer(it) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            val b = JSONObject().put("error", JSONObject().put("message", "invalid api key")).toString().toByteArray()
            ex.sendResponseHeaders(401, b.size.toLong()); ex.responseBody.write(b); return
        }
        // Only messages[1] is read; model, max_tokens and the system message are ignored. An
        // OpenAI-style chat/completions server applies all of them.
        val user = JSONObject(ex.requestBody.readBytes().decodeToString()).getJSONArray("messages").getJSONObject(1)
        val parts = user.getJSONArray("content")
        val url = (0 until parts.length()).map { parts.getJSONObject(it) }
            .first { it.getString("type") == "image_url" }.getJSONObject("image_url").getString("url")
        val img = File.createTempFile("shot", ".jpg")
        img.writeBytes(Base64.getDecoder().decode(url.substringAfter(",")))
        val text = ProcessBuilder("tesseract", img.path, "stdout", "-l", "kor+eng")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start().inputStream.readBytes().decodeToString().trim()
        img.delete()
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody.bufferedWriter()
        for (line in text.lines()) {
            val delta = JSONObject().put("content", line + "\n")
            out.write("data: " + JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", delta))) + "\n\n")
            out.flush()
        }
        out.write("data: [DONE]\n\n"); out.flush()
    }
}
