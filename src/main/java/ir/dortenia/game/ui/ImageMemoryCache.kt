package ir.dortenia.game.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A small LRU cache of decoded images, bounded to [MAX] entries.
 */
internal object ImageMemoryCache {
    private const val MAX = 8
    /**
     * The accessOrder=true flag makes get() move an entry to the newest end, so eviction removes
     * the least recently used.
     */
    private val map = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        // After each insert, the oldest entry is dropped once size passes 8.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) =
            size > MAX
    }

    /**
     * Reads go through the lock too, because in access order a get reorders the map.
     */
    @Synchronized
    fun get(url: String): ImageBitmap? = map[url]

    @Synchronized
    fun put(url: String, bmp: ImageBitmap) {
        map[url] = bmp
    }
}
