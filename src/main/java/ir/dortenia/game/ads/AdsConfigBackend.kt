package ir.dortenia.game.ads

/** Fetches the server-driven [AdSettings] config. */
interface AdsConfigBackend {
    /**
     * Callers get a complete settings object, or null when the fetch fails; every field has a
     * default, so an absent value resolves to its ads-off default.
     */
    suspend fun fetchAdsSettings(): AdSettings?
}
