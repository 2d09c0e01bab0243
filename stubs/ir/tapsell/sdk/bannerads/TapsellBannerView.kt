// Stand-in for the Tapsell banner SDK (ir.tapsell.sdk.bannerads): a plain stand-in, not the real
// SDK. The banner is a plain coloured View; loading always fills, and callbacks are posted to the
// main thread.
package ir.tapsell.sdk.bannerads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

/** Banner sizes the app asks for. */
enum class TapsellBannerType { BANNER_320x50 }

/** Events of a [TapsellBannerView]. */
interface TapsellBannerViewEventListener {
    fun onRequestFilled()
    fun onNoAdAvailable()
    fun onNoNetwork()
    fun onError(message: String)
    fun onHideBannerView()
    fun onAdClicked()
}

/** A banner: a plain dark View that fills on [loadAd] and shows or hides on request. */
class TapsellBannerView(
    context: Context,
    type: TapsellBannerType,
    zoneId: String,
    private val listener: TapsellBannerViewEventListener,
) : View(context) {
    private val main = Handler(Looper.getMainLooper())
    private var destroyed = false

    init {
        setBackgroundColor(Color.rgb(0x25, 0x2A, 0x35))
    }

    /** Fills at once (on the main thread) unless the view was destroyed. */
    fun loadAd(context: Context, zoneId: String, type: TapsellBannerType) {
        main.post { if (!destroyed) listener.onRequestFilled() }
    }

    fun showBannerView() {
        if (!destroyed) visibility = VISIBLE
    }

    fun hideBannerView() {
        visibility = GONE
    }

    /** After this no callback arrives. */
    fun destroy() {
        destroyed = true
    }
}
