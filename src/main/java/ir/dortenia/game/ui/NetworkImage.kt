/*
 * Shows an image from a URL by first checking a shared memory cache, then fetching and decoding on
 * the IO dispatcher and storing the result back into that cache. Until a bitmap is held, or if
 * loading fails, a surface-toned box fills the same modifier.
 */
package ir.dortenia.game.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lightweight bitmap loader for image URLs: decoded bitmaps are kept in
 * [ImageMemoryCache], and missing ones are fetched off the main thread with
 * HttpURLConnection and decoded with BitmapFactory.
 */
@Composable
fun NetworkImage(url: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // Keying remember on url resets the state when the URL changes, so a cache hit draws on the
    // first frame without waiting for the effect.
    var bmp by remember(url) { mutableStateOf(url?.let { ImageMemoryCache.get(it) }) }
    LaunchedEffect(url) {
        // A null URL, or one already resolved from the cache, never reaches the network.
        if (url == null || bmp != null) return@LaunchedEffect
        loadBitmap(url)?.let { ImageMemoryCache.put(url, it); bmp = it }
    }
    val local = bmp
    if (local != null) {
        Image(bitmap = local, contentDescription = null, contentScale = contentScale, modifier = modifier)
    } else {
        // While loading (or if the fetch failed) show only the surface tone.
        Box(modifier.background(LocalDorteniaColors.current.surfaceVariant))
    }
}

/**
 * Any exception, such as a malformed URL or a timeout, becomes null, as do non-2xx responses and
 * undecodable bodies.
 */
private suspend fun loadBitmap(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 8_000; requestMethod = "GET"
        }
        try {
            if (conn.responseCode !in 200..299) return@runCatching null
            conn.inputStream.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
