package ir.dortenia.game.net

import org.json.JSONObject

/**
 * بدنه JSON گزارش باگ — کلیدهای *camelCase* با ترتیب ثابت.
 */
fun bugReportBody(message: String, d: ReportDiagnostics): String = JSONObject()
    .put("message", message)
    .put("versionCode", d.versionCode)
    .put("storeFlavor", d.storeFlavor)
    .put("osVersion", d.osVersion)
    .put("osRelease", d.osRelease)
    .put("deviceModel", d.deviceModel)
    .put("locale", d.locale)
    .toString()
