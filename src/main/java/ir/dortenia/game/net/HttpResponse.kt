package ir.dortenia.game.net

/** Raw HTTP outcome from a transport call. [status] is the HTTP status; [body] the
 *  response body. */
data class HttpResponse(val status: Int, val body: String)
