package ir.dortenia.game.net

/**
 * کانال ثبت گزارش باگ به بک‌اند.
 * بدنه JSON-string با schema: `message, versionCode, storeFlavor,
 * osVersion, osRelease, deviceModel, locale`.
 */
interface BugReportBackend {
    /**
     * The body is built by bugReportBody.
     */
    suspend fun submitReport(bodyJson: String): Boolean
}
