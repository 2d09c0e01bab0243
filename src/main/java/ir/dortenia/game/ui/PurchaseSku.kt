/*
 * Runs one shop purchase from tap to feedback. It records the funnel start, waits for the
 * controller's outcome, records the matching result event, runs the grant callback on success and
 * shows a short toast. The purchasing flag is cleared at the end.
 */
package ir.dortenia.game.ui

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.GameAnalytics
import ir.dortenia.game.shop.PurchaseController
import ir.dortenia.game.shop.PurchaseOutcome
import ir.dortenia.game.shop.ShopSku

internal suspend fun purchaseSku(
	sku: ShopSku,
	analytics: GameAnalytics?,
	controller: PurchaseController,
	onGranted: () -> Unit,
	resources: Resources,
	toasts: PurchaseToasts,
	context: Context,
	purchasing: MutableState<Boolean>,
) {
	// The finally block clears the purchasing flag whether the purchase returns, throws or the
	// coroutine is cancelled, so the flag cannot stay set.
	try {
		Log.i("DorteniaIap", "shop: buy tapped for ${sku.skuId} → controller.purchase()")
		analytics?.recordIapInitiated(sku.skuId)
		val outcome = controller.purchase(sku)
		Log.i("DorteniaIap", "shop: purchase outcome for ${sku.skuId} = $outcome")
		// Fire the matching IAP funnel event for terminal outcomes.
		when (outcome) {
			is PurchaseOutcome.Granted -> {
				analytics?.recordIapSucceeded(
					sku.skuId,
					outcome.coins,
					outcome.alreadyGranted,
				)
				onGranted()
			}
			is PurchaseOutcome.Failed ->
				analytics?.recordIapFailed(sku.skuId, outcome.reason.name)
			PurchaseOutcome.Cancelled ->
				analytics?.recordIapFailed(sku.skuId, "cancelled")
			// Outcomes not matched here record no result event.
			PurchaseOutcome.ComingSoon ->
				analytics?.recordIapFailed(sku.skuId, "coming_soon")
			else -> Unit
		}
		// A granted "no_ads" entitlement gets its own message without a coin count. Other grants
		// show the formatted coin amount.
		val text = if (outcome is PurchaseOutcome.Granted) {
			if (outcome.entitlement == "no_ads") {
				resources.getString(R.string.shop_no_ads_granted_toast)
			} else {
				resources.getString(R.string.shop_granted_toast, NumberFormatter.format(outcome.coins))
			}
		} else {
			toasts.textFor(outcome)
		}
		// A null text shows no toast.
		text?.let {
			Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
		}
	} finally {
		purchasing.value = false
	}
}
