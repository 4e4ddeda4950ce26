package com.garritec.ask

import android.content.Context

/** 설정을 앱의 SharedPreferences 에 둔다. */
class Vault(context: Context) {

    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun load(): Setup.Conf? = prefs.getString("conf", null)?.let { Setup.parse(it) }

    fun save(conf: Setup.Conf) { prefs.edit().putString("conf", conf.json()).apply() }

    /** 저장된 설정의 말. 저장본이 없으면 "ko". */
    val lang: String get() = load()?.lang ?: "ko"
}
