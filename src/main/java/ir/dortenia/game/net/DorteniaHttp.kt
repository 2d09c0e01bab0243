package ir.dortenia.game.net

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lightweight HTTP helper for backend calls.
 *
 * Returns null on transport failure; non-2xx responses come back as an
 * [HttpResponse] with an empty body.
 */
object DorteniaHttp {
    private const val TIMEOUT_MS = 8_000
    private const val TAG = "DorteniaHttp"

    suspend fun request(
        url: String,
        method: String,
        bearer: String? = null,
        jsonBody: String? = null,
    ): HttpResponse? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // Encoded once so the fixed-length header matches the exact bytes written.
            val bodyBytes = jsonBody?.toByteArray(Charsets.UTF_8)
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                if (bodyBytes != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Fixed-length mode sends a Content-Length instead of buffering or chunking
                    // the body.
                    setFixedLengthStreamingMode(bodyBytes.size)
                }
            }
            conn = connection
            // The body is written before responseCode, which is what sends the request.
            if (bodyBytes != null) {
                connection.outputStream.use { it.write(bodyBytes) }
            }
            // A 5xx is recorded here and still returned, so callers get both the status and the
            // health signal.
            val status = connection.responseCode
            // 5xx counts as a server-side failure for the network health signal;
            // 4xx responses are left to the caller.
            if (status >= 500) NetworkHealth.recordServerFailure()
            // Reading inputStream on a non-2xx status would throw, so the body is only read for
            // success codes.
            materializeHttpResponse(status) {
                val stream = connection.inputStream
                if (stream == null) "" else BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }
        } catch (e: Exception) {
            // Network-level failure (timeout, no route, DNS, etc.): record it as a
            // transport failure and log it.
            NetworkHealth.recordTransportFailure()
            Log.w(TAG, "request failed: $method $url → ${e.javaClass.simpleName}: ${e.message}", e)
            null
        } finally {
            // Runs on success and failure; conn stays null when openConnection itself failed.
            conn?.disconnect()
        }
    }
}

/**
 * Builds the response for a status code. The body is only read for 2xx
 * statuses; any other status gets an empty body.
 */
fun materializeHttpResponse(
    status: Int,
    readBody: () -> String,
): HttpResponse {
    // Non-2xx bodies are dropped, so callers can only act on the status code.
    val body = if (status in 200..299) readBody() else ""
    return HttpResponse(status, body)
}
