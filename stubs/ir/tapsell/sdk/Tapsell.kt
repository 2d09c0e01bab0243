// Stand-in for the Tapsell ad SDK (ir.tapsell.sdk): a plain stand-in, not the real SDK. It holds
// only the members the app calls. Initialize accepts, every request fills with a new ad id, and a
// shown ad opens, rewards as completed and closes. Callbacks are posted to the main thread.
package ir.tapsell.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/** Entry point of the stand-in SDK. */
object Tapsell {
    private val main = Handler(Looper.getMainLooper())

    /** Ad ids handed out by [requestAd] and not shown yet. */
    private val filled = mutableSetOf<String>()

    /** Accepts any key; the stand-in has nothing to set up. */
    fun initialize(app: Application, appKey: String) = Unit

    /** Fills every request: the listener hears the ad, then its id. */
    fun requestAd(
        context: Context,
        zoneId: String,
        options: TapsellAdRequestOptions,
        listener: TapsellAdRequestListener,
    ) {
        val adId = UUID.randomUUID().toString()
        synchronized(filled) { filled += adId }
        main.post {
            listener.onAdAvailable(TapsellAd(isRewardedAd = true, isVideoAd = true, isBannerAd = false))
            listener.onAdAvailable(adId)
        }
    }

    /** Shows a filled ad once: opened, rewarded as completed, closed. An unknown id is an error. */
    fun showAd(
        context: Context,
        zoneId: String,
        adId: String,
        options: TapsellShowOptions,
        listener: TapsellAdShowListener,
    ) {
        val known = synchronized(filled) { filled.remove(adId) }
        if (!known) {
            main.post { listener.onError("no ad with id $adId") }
            return
        }
        main.post { listener.onOpened() }
        main.post { listener.onRewarded(true) }
        main.post { listener.onClosed() }
    }
}

/** What a filled ad is. The stand-in fills with rewarded video ads. */
class TapsellAd(
    val isRewardedAd: Boolean,
    val isVideoAd: Boolean,
    val isBannerAd: Boolean,
)

/** Options of an ad request; the stand-in has none. */
class TapsellAdRequestOptions

/** Options of an ad show; accepted and not used by the stand-in. */
class TapsellShowOptions {
    fun setBackDisabled(backDisabled: Boolean) = Unit
    fun setImmersiveMode(immersiveMode: Boolean) = Unit
    fun setShowDialog(showDialog: Boolean) = Unit
}

/** Answer to [Tapsell.requestAd]. */
abstract class TapsellAdRequestListener {
    open fun onAdAvailable(adId: String) = Unit
    open fun onAdAvailable(ad: TapsellAd) = Unit
    open fun onError(message: String) = Unit
}

/** Events of [Tapsell.showAd]. */
abstract class TapsellAdShowListener {
    open fun onOpened() = Unit
    open fun onClosed() = Unit
    open fun onError(message: String) = Unit
    open fun onRewarded(completed: Boolean) = Unit
    open fun onAdClicked() = Unit
}
