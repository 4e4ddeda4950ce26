package com.garritec.ask

import org.json.JSONObject

/** 설정 QR 에 담긴 JSON: 읽기 서버 주소(url), 열쇠(key), 모델(model), 말(lang). */
object Setup {

    data class Conf(val url: String, val key: String, val model: String, val lang: String = "ko") {
        /** IDLE 아래 줄에 보이는 이름. */
        fun label(): String = model

        fun json(): String =
            JSONObject().put("url", url).put("key", key).put("model", model).put("lang", lang).toString()
    }

    /** JSON 이 아니거나 url·key·model 이 없으면 null. lang 이 없으면 "ko". */
    fun parse(text: String): Conf? = runCatching {
        val o = JSONObject(text)
        Conf(o.getString("url"), o.getString("key"), o.getString("model"), o.optString("lang").ifEmpty { "ko" })
    }.getOrNull()
}
