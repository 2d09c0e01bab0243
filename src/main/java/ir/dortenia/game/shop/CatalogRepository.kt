package ir.dortenia.game.shop

import ir.dortenia.game.net.CatalogSkuWire
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fetches the SKU catalog from the backend and caches it once a non-empty
 * catalog has been received.
 *
 * When the backend returns no catalog (or an empty one) it falls back to
 * [FallbackCatalog] rather than raising; such a fetch is not cached and is
 * retried on the next call.
 */
class CatalogRepository(
    private val backend: IapBackend,
    private val storeWire: String,
) {
    private val mutex = Mutex()
    private var cached: List<ShopSku>? = null

    /**
     * The mutex keeps concurrent callers from issuing parallel fetches; a second caller waits and
     * then sees the cached list.
     */
    suspend fun catalog(): List<ShopSku> = mutex.withLock {
        cached?.let { return@withLock it }
        // When this returns null or an empty list, nothing is cached, so every later call fetches
        // again until a non-empty catalog arrives.
        val wire = backend.fetchCatalog()
        val mapped = wire?.map { it.toShopSku(storeWire) }
        if (!mapped.isNullOrEmpty()) cached = mapped
        // Either a real backend catalog or the offline fallback; only real
        // data is memoized.
        mapped?.takeIf { it.isNotEmpty() } ?: FallbackCatalog.skus
    }
}

/** Resolve this client's own store product id from the backend's
 *  [storeProductIds] map, falling back to `skuId` when the map has no entry
 *  for this store. */
fun CatalogSkuWire.toShopSku(storeWire: String): ShopSku = ShopSku(
    skuId = skuId,
    coins = coinAmount,
    priceToman = priceToman,
    badge = ShopBadge.fromWire(badge),
    storeProductId = storeProductIds[storeWire] ?: skuId,
    entitlement = entitlement,
)
