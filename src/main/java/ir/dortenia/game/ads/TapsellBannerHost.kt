/*
 * Shows a 320x50 Tapsell banner in Compose once the ads config allows banners and the SDK is
 * ready, and reports offer, impression and no-fill events to game analytics for each placement. A
 * polling effect gates everything. After that, SDK listener callbacks flip a per-placement
 * presentation state, which the AndroidView update block reads to show or hide the native view.
 * The timeout effect and the failure callbacks share one failureRecorded flag, so a placement logs
 * at most one no-fill until a fill resets it. Leaving composition or changing placement hides and
 * destroys the view, and a new placement builds and loads a new one.
 */
package ir.dortenia.game.ads

import android.view.View
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import ir.dortenia.game.App
import ir.tapsell.sdk.bannerads.TapsellBannerType
import ir.tapsell.sdk.bannerads.TapsellBannerView
import ir.tapsell.sdk.bannerads.TapsellBannerViewEventListener
import kotlinx.coroutines.delay

private const val BANNER_REQUEST_TIMEOUT_MS = 15_000L
private const val SETTLED_POLL_MS = 5_000L
private const val STARTUP_POLL_MS = 500L
private const val TAG = "DorteniaAds"

@Composable
fun TapsellBannerHost(
  app: App?,
  placement: String,
  visible: Boolean,
  modifier: Modifier = Modifier,
) {
  // Returning before any state is remembered means nothing is polled or created without an App.
  if (app == null) return
  val activity = LocalActivity.current
  var configEnabled by remember { mutableStateOf(false) }
  var sdkReady by remember { mutableStateOf(false) }

  // Poll ads config and SDK readiness; slower once both are ready
  LaunchedEffect(app) {
    while (true) {
      // Both settings are re-read on every pass, so turning banners off at runtime removes the
      // banner within one poll.
      configEnabled = app.adsSettings.adsEnabled && app.adsSettings.bannerAdsEnabled
      // Initialization is retried only while not ready, and a settling SDK keeps sdkReady false,
      // so it is tried again 500 ms later.
      if (configEnabled && !sdkReady) {
        val initOk = TapsellSdk.ensureInitialized(app)
        sdkReady = initOk && !TapsellSdk.settling
      }
      delay(if (configEnabled && sdkReady) SETTLED_POLL_MS else STARTUP_POLL_MS)
    }
  }

  // This return comes after the polling effect so that polling keeps running while the banner is
  // hidden, and leaving this branch disposes everything below.
  if (!configEnabled || !sdkReady || activity == null || AdConfig.BANNER_ZONE_ID.isBlank()) return

  // Keying on placement gives each new placement fresh visibility, view and analytics flags.
  val presentation = remember(placement) { BannerPresentationState() }
  var bannerView by remember(placement) { mutableStateOf<TapsellBannerView?>(null) }
  var impressionRecorded by remember(placement) { mutableStateOf(false) }
  var failureRecorded by remember(placement) { mutableStateOf(false) }

  // The banner counts as on screen only if the SDK filled it and the caller asks for it.
  val onScreen = presentation.isVisible && visible

  LaunchedEffect(onScreen) {
    // If onScreen goes true, false, true, only the first change records an impression for this
    // placement.
    if (onScreen && !impressionRecorded) {
      impressionRecorded = true
      app.gameAnalytics.recordAdOfferShown("banner", placement)
      app.gameAnalytics.recordAdImpression("banner", placement)
    }
  }

  LaunchedEffect(placement) {
    // If the banner is still not visible after the timeout, count it as no-fill
    delay(BANNER_REQUEST_TIMEOUT_MS)
    // This runs once per placement key, and a fill within 15 s prevents the no-fill report.
    if (!presentation.isVisible && !failureRecorded) {
      failureRecorded = true
      app.gameAnalytics.recordAdNoFill("banner", placement)
    }
  }

  Box(
    modifier = modifier,
    contentAlignment = Alignment.Center,
  ) {
    // Keyed on placement, so a new placement gets a new view from the factory.
    key(placement) { AndroidView(
      modifier = Modifier
        .width(320.dp)
        .height(50.dp),
      factory = { context ->
        val view = TapsellBannerView(
          activity,
          TapsellBannerType.BANNER_320x50,
          AdConfig.BANNER_ZONE_ID,
          object : TapsellBannerViewEventListener {
            override fun onRequestFilled() {
              presentation.show()
              // Cleared so that a failure after this fill is reported again.
              failureRecorded = false
            }

            override fun onNoAdAvailable() {
              onBannerFailed("no_ad")
            }

            override fun onNoNetwork() {
              onBannerFailed("no_network")
            }

            override fun onError(message: String) {
              onBannerFailed("error:$message")
            }

            override fun onHideBannerView() {
              presentation.hide()
            }

            override fun onAdClicked() = Unit

            // Hides the banner and logs a no-fill only if the timeout or an earlier failure has
            // not already logged one.
            private fun onBannerFailed(reason: String) {
              presentation.hide()
              if (!failureRecorded) {
                failureRecorded = true
                app.gameAnalytics.recordAdNoFill("banner", placement)
              }
            }
          },
        )
        bannerView = view
        view.post {
          view.loadAd(activity, AdConfig.BANNER_ZONE_ID, TapsellBannerType.BANNER_320x50)
        }
        view
      },
      update = { view ->
        if (onScreen) {
          // showBannerView is called only on a change from hidden to visible, not on every
          // recomposition.
          if (view.visibility != View.VISIBLE) {
            view.showBannerView()
            view.visibility = View.VISIBLE
          }
        } else {
          view.visibility = View.INVISIBLE
        }
      },
    ) }
  }

  // Keyed on placement, so the old view is destroyed before a new placement's view is used.
  DisposableEffect(placement) {
    onDispose {
      bannerView?.hideBannerView()
      bannerView?.destroy()
      bannerView = null
    }
  }
}

@Composable
private fun DebugBannerPreview(modifier: Modifier = Modifier) {
  Box(
    modifier = modifier
      .width(320.dp)
      .height(50.dp)
      .background(Color(0xFF252A35), RoundedCornerShape(12.dp))
      .padding(horizontal = 16.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      "TAPSELL  \u2022  \u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0628\u0646\u0631",
      color = Color.White.copy(alpha = 0.88f),
      fontWeight = FontWeight.Bold,
      fontSize = 12.sp,
    )
  }
}

/**
 * Compose state lets SDK callbacks trigger recomposition, and the private setter limits changes to
 * show and hide.
 */
private class BannerPresentationState {
  var isVisible by mutableStateOf(false)
    private set

  fun show() {
    isVisible = true
  }

  fun hide() {
    isVisible = false
  }
}
