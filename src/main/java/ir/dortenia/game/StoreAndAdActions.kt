/*
 * Helpers that link game screens to the app store, web links, interstitial ads and in-app
 * purchases. The update-reward popup is built from string resources with one dismiss button. Store
 * and URL launches swallow launch failures, and the store launch first tries the store app, then
 * the web page. At game over, onDone runs directly when no ad is shown, or from the ad callback
 * otherwise. The purchase controller is remembered per app and activity and released through a
 * DisposableEffect.
 */
package ir.dortenia.game

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import ir.dortenia.game.ads.InterstitialOutcome
import ir.dortenia.game.ads.PacingBlock
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.PopupAction
import ir.dortenia.game.net.PopupButton
import ir.dortenia.game.net.PopupData
import ir.dortenia.game.shop.BillingMode
import ir.dortenia.game.shop.DevStubPurchaseController
import ir.dortenia.game.shop.NoOpPurchaseController
import ir.dortenia.game.shop.PurchaseController
import ir.dortenia.game.shop.billingModeFor
import ir.dortenia.game.shop.storePurchaseController

/** پاپ‌آپ پاداش سکه پس از به‌روزرسانی؛ فقط یک بار نمایش داده می‌شود. */
internal fun updateRewardPopupData(context: Context, coins: Int): PopupData {
    val title = context.getString(R.string.update_reward_title)
    // The coin count is formatted as a Long by NumberFormatter before it is put into the body
    // string.
    val body = context.getString(R.string.update_reward_body, NumberFormatter.format(coins.toLong()))
    val cta = context.getString(R.string.update_reward_cta)
    return PopupData(
        "update-reward-grant",
        null,
        title,
        body,
        listOf(PopupButton(cta, PopupAction.Dismiss, true)),
        true,
        "once",
        1,
    )
}

/** صفحهٔ برنامه را در فروشگاه باز می‌کند؛ اگر اپ فروشگاه نصب نبود، نسخهٔ وب را. */
internal fun openStoreForUpdate(context: Context) {
    val packageName = context.packageName
    // فروشگاهی که این بیلد برایش ساخته شده
    val (marketUri, webUrl, storePackage) = when ("myket") {
        "myket" -> Triple(
            "myket://application/$packageName",
            "https://myket.ir/app/$packageName",
            "ir.mservices.market",
        )
        else -> Triple(
            "bazaar://details?id=$packageName",
            "https://cafebazaar.ir/app/$packageName",
            "com.farsitel.bazaar",
        )
    }
    // setPackage limits the intent to the store app, so if that app is missing startActivity
    // throws and the web URL is tried instead.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)).setPackage(storePackage)
    runCatching { context.startActivity(intent) }.onFailure {
        // If the web launch also fails, the error is dropped and nothing is shown.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))) }
    }
}

internal fun openExternalUrl(context: Context, url: String) {
    // Launch errors, such as no app handling the URL, are ignored.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/** در پایان بازی، اگر زمان‌بندی اجازه دهد و تبلیغ آماده باشد، تبلیغ میان‌صفحه‌ای نشان می‌دهد. */
internal fun maybeShowInterstitial(app: App?, lifetimeGamesPlayed: Long, onDone: () -> Unit) {
    val pacer = app?.interstitialPacer
    val controller = app?.interstitialAds
    // Without the app, pacer or ad controller, the game-over flow goes on at once.
    if (app == null || pacer == null || controller == null) {
        onDone()
        return
    }
    // The pacer weighs the lifetime game count and the noAds flag, and only PacingBlock.None
    // allows an ad.
    val block = pacer.decideOnGameOver(lifetimeGamesPlayed, app.noAds)
    val ready = controller.isReady
    if (block == PacingBlock.None && ready) {
        controller.show { outcome ->
            if (outcome == InterstitialOutcome.Shown) {
                pacer.markShown()
            }
            onDone()
        }
        return
    }
    onDone()
}

/** کنترل‌گر خرید را بر اساس حالت پرداخت می‌سازد و هنگام خروج آزادش می‌کند. */
@Composable
internal fun rememberPurchaseController(app: App?): PurchaseController {
    val activity = LocalActivity.current as? ComponentActivity
    // The controller is rebuilt whenever app or activity changes. Without both, it falls back to
    // the no-op controller.
    val controller = remember(app, activity) {
        if (app == null || activity == null) {
            NoOpPurchaseController
        } else {
            if (billingModeFor(false, "https://api.backend.example") == BillingMode.Simulated) {
                DevStubPurchaseController(app.iapCoordinator)
            } else {
                storePurchaseController(activity, app.iapCoordinator)
            }
        }
    }
    // Keyed on the controller, the effect's dispose runs when the controller is replaced or the
    // composable leaves composition.
    DisposableEffect(controller) { ControllerDisposable(controller) }
    return controller
}
