package ir.dortenia.game.net

/** A buffered event body awaiting upload, keyed by its `eventId`. */
data class PendingEvent(val eventId: String, val json: String)
