/*
 * Builds the coin shop sheet: a coin balance row, an optional simulated-store notice, a
 * rewarded-ad offer, one card per coin pack and an optional remove-ads card. The SKU list starts
 * from the fallback catalog and is replaced once the catalog provider returns. Both card types
 * report taps through one shared buy lambda in ShopSheet. That lambda sets a shared purchasing
 * flag and hands the SKU to purchaseSku in a coroutine, which clears the flag when it finishes.
 * The same flag greys out the ad offer while a purchase runs. The cards only render; they hold no
 * state and never call the controller themselves.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.ads.AdCoinRewards
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.GameAnalytics
import ir.dortenia.game.shop.FallbackCatalog
import ir.dortenia.game.shop.NoOpPurchaseController
import ir.dortenia.game.shop.PurchaseController
import ir.dortenia.game.shop.PurchaseOutcome
import ir.dortenia.game.shop.ShopBadge
import ir.dortenia.game.shop.ShopSku
import ir.dortenia.game.ui.theme.Tokens
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import kotlinx.coroutines.launch

/**
 * Coin shop. Lists the SKUs from [catalogProvider], starting from the fallback
 * catalog, and hands each purchase to the [PurchaseController]. The buy buttons
 * read "buy" only while `controller.available`, otherwise "coming soon".
 */
@Composable
fun ShopSheet(
    coins: Long,
    onGranted: () -> Unit,
    onClose: () -> Unit,
    controller: PurchaseController = NoOpPurchaseController,
    catalogProvider: suspend () -> List<ShopSku> = { FallbackCatalog.skus },
    analytics: GameAnalytics? = null,
    adCoinRewards: AdCoinRewards? = null,
    noAdsOwned: Boolean = false,
) {
    val colors = LocalDorteniaColors.current
    val context = LocalContext.current
    val res = LocalResources.current
    val scope = rememberCoroutineScope()
    // produceState is created without keys, so catalogProvider runs once when the sheet enters
    // composition. A new provider lambda passed on a later recomposition does not reload the list.
    // Until the provider returns, the fallback SKUs are shown, so the sheet is never empty while
    // loading.
    val skus by produceState(initialValue = FallbackCatalog.skus) {
        value = catalogProvider()
    }
    // One purchase at a time; also disables the watch-ad button while a purchase runs.
    val purchasingState = remember { mutableStateOf(false) }
    // The delegate reads and writes the same MutableState object that is handed whole to
    // purchaseSku. This lets the suspend function reset the flag after the coroutine finishes,
    // which a plain Boolean copy could not do.
    var purchasing by purchasingState
    // stringResource can only be called during composition, so every toast text is resolved here
    // up front. purchaseSku runs later in a coroutine and can only use these ready strings.
    val toasts = PurchaseToasts(
        comingSoon = stringResource(R.string.shop_soon_toast),
        pending = stringResource(R.string.shop_pending_toast),
        cancelled = stringResource(R.string.shop_cancelled_toast),
        storeUnavailable = stringResource(R.string.shop_store_unavailable_toast),
        failed = stringResource(R.string.shop_failed_toast),
        rejected = stringResource(R.string.shop_rejected_toast),
    )

    // Records the shop being opened.
    LaunchedEffect(Unit) { analytics?.recordShopOpen() }

    DorteniaSheet(title = stringResource(R.string.shop_title), onClose = onClose) {
        // Current coin balance.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoinIcon(size = 28.dp)
            Text(
                text = NumberFormatter.format(coins),
                color = colors.textPrimary,
                fontSize = Tokens.scoreValueTextSize,
                fontWeight = FontWeight.Bold,
            )
            // This is the last child of the Row, so the weighted Spacer takes the leftover width
            // and keeps the icon and balance packed at the start.
            Spacer(modifier = Modifier.weight(1f))
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The notice and its trailing 12dp gap appear only when the controller reports simulated.
        // Otherwise the ad offer follows the 16dp gap directly.
        if (controller.simulated) {
            Text(
                text = stringResource(R.string.shop_simulated_notice),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = colors.textSecondary,
                fontSize = Tokens.questChipTextSize,
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Rewarded-ad offer, shown above the paid packs.
        WatchAdForCoins(
            rewards = adCoinRewards,
            onGranted = onGranted,
            modifier = Modifier.padding(bottom = 12.dp),
            enabled = !purchasing,
            placement = "shop_coins",
            analytics = analytics,
        )

        // Coin packs are the SKUs without an entitlement; the remove-ads card is
        // the SKU carrying the "no_ads" entitlement.
        val packs = skus.filter { it.entitlement == null }
        // Only the first "no_ads" SKU becomes the card, and any later duplicates are dropped. A
        // SKU whose entitlement is set but is not "no_ads" matches neither filter and is not shown
        // anywhere.
        val removeAds = skus.firstOrNull { it.entitlement == "no_ads" }

        // The flag is checked and set on the main thread before the coroutine starts. A second tap
        // arriving before the purchase ends sees true and does nothing, which keeps purchases to
        // one at a time.
        val buy: (ShopSku) -> Unit = { sku ->
            if (!purchasing) {
                purchasing = true
                // scope is tied to this composition, so closing the sheet cancels a running
                // purchase coroutine. The finally block in purchaseSku then still clears the flag.
                scope.launch {
                    // purchaseSku records the IAP funnel, calls onGranted only for Granted, shows
                    // one toast per outcome and clears the flag in its finally block.
                    purchaseSku(sku, analytics, controller, onGranted, res, toasts, context, purchasingState)
                }
            }
        }

        // Both card kinds receive buyEnabled, which only chooses the button label; the tap still
        // goes to buy either way. Gaps go between packs only. For example, three packs give
        // indices 0 to 2, lastIndex is 2, and spacers follow indices 0 and 1 only.
        packs.forEachIndexed { index, sku ->
            PackageCard(
                sku = sku,
                buyEnabled = controller.available,
                onBuy = { buy(sku) },
            )
            if (index < packs.lastIndex) Spacer(modifier = Modifier.height(12.dp))
        }

        // The pack loop leaves no gap after its last card, so the remove-ads card adds its own
        // 12dp spacer. This gap is added even when the pack list is empty.
        if (removeAds != null) {
            Spacer(modifier = Modifier.height(12.dp))
            RemoveAdsCard(
                sku = removeAds,
                owned = noAdsOwned,
                buyEnabled = controller.available,
                onBuy = { buy(removeAds) },
            )
        }

        // This final 4dp gap is added on every path, including when neither packs nor a remove-ads
        // card exist.
        Spacer(modifier = Modifier.height(4.dp))
    }
}

/**
 * One-time purchase that removes ads. Shows the price in tomans until owned,
 * then an "owned" label in place of the buy button.
 */
@Composable
private fun RemoveAdsCard(
    sku: ShopSku,
    owned: Boolean,
    buyEnabled: Boolean,
    onBuy: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    val shape = RoundedCornerShape(20.dp)
    // An owned purchase is shown by switching the 1dp border from the neutral border colour to the
    // primary colour. The width stays the same.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surfaceVariant)
            .border(1.dp, if (owned) colors.primary else colors.border, shape)
            .padding(16.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.shop_no_ads_title),
                    color = colors.textPrimary,
                    fontSize = Tokens.scoreValueTextSize,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.shop_no_ads_subtitle),
                    color = colors.textSecondary,
                    fontSize = Tokens.questDescSize,
                    fontWeight = FontWeight.Bold,
                )
                // The price is hidden once the item is owned, because nothing remains to buy.
                if (!owned) {
                    // A SKU without a toman price shows a dash instead of a formatted amount, and
                    // the button still appears.
                    val price = sku.priceToman?.let {
                        stringResource(R.string.shop_price_toman, NumberFormatter.format(it))
                    } ?: "—"
                    Text(
                        text = price,
                        color = colors.textPrimary,
                        fontSize = Tokens.questDescSize,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Owning the item replaces the button with a label, so an owned remove-ads SKU cannot
            // be tapped again from this card.
            if (owned) {
                Text(
                    text = stringResource(R.string.shop_no_ads_owned),
                    color = colors.primary,
                    fontSize = Tokens.topActionTextSize,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                NeutralTactileButton(
                    text = stringResource(if (buyEnabled) R.string.shop_buy else R.string.shop_soon),
                    onClick = onBuy,
                    horizontalPadding = 18.dp,
                    verticalPadding = 10.dp,
                    textSize = Tokens.topActionTextSize,
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = stringResource(R.string.shop_no_ads_note),
            color = colors.textSecondary,
            fontSize = Tokens.questChipTextSize,
        )
    }
}

/**
 * Renders one coin pack with an optional badge pill, the coin amount, the toman price and a buy
 * button. The BestValue badge alone also thickens the border to 2dp and switches it to the primary
 * colour.
 */
@Composable
private fun PackageCard(
    sku: ShopSku,
    buyEnabled: Boolean,
    onBuy: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    val shape = RoundedCornerShape(20.dp)
    val featured = sku.badge == ShopBadge.BestValue

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surfaceVariant)
            .border(
                width = if (featured) 2.dp else 1.dp,
                color = if (featured) colors.primary else colors.border,
                shape = shape,
            )
            .padding(16.dp),
    ) {
        // The pill and the 12dp gap below it are both inside the let, so an unbadged pack starts
        // directly with its coin row.
        sku.badge?.let { badge ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(colors.primary)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            ) {
                Text(
                    text = badgeText(badge),
                    color = colors.onPrimary,
                    fontSize = Tokens.questChipTextSize,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoinIcon(size = 44.dp)
            Column(modifier = Modifier.weight(1f)) {
                // The coin count is widened to Long so it goes through the same
                // NumberFormatter.format call as the balance at the top of the sheet.
                Text(
                    text = stringResource(R.string.shop_coins, NumberFormatter.format(sku.coins.toLong())),
                    color = colors.textPrimary,
                    fontSize = Tokens.scoreValueTextSize,
                    fontWeight = FontWeight.Bold,
                )
                // A missing price falls back to a dash here as well, and the buy button stays
                // visible either way.
                val price = sku.priceToman?.let {
                    stringResource(R.string.shop_price_toman, NumberFormatter.format(it))
                } ?: "—"
                Text(
                    text = price,
                    color = colors.textSecondary,
                    fontSize = Tokens.questDescSize,
                    fontWeight = FontWeight.Bold,
                )
            }
            NeutralTactileButton(
                text = stringResource(if (buyEnabled) R.string.shop_buy else R.string.shop_soon),
                onClick = onBuy,
                horizontalPadding = 18.dp,
                verticalPadding = 10.dp,
                textSize = Tokens.topActionTextSize,
            )
        }
    }
}

/**
 * Because the when is used as an expression without an else branch, it must cover every ShopBadge
 * value. Adding a new badge will not compile until it is mapped to a string here.
 */
@Composable
private fun badgeText(badge: ShopBadge): String = when (badge) {
    ShopBadge.Popular -> stringResource(R.string.shop_badge_popular)
    ShopBadge.BestValue -> stringResource(R.string.shop_best)
    ShopBadge.FirstPurchase -> stringResource(R.string.shop_badge_first_purchase)
}
