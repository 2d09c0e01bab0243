/*
 * Checks that the shop catalog comes from the backend stub and falls back to the built-in list
 * when needed. Each test writes SKUs into the stub's config, points the app at the stub, and stops
 * it afterwards. A fetch that returns null gives the fallback without caching it. One malformed
 * SKU sends the whole answer to the fallback.
 */
package ir.dortenia.game.shop

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.net.BackendSession
import ir.dortenia.game.net.SessionStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts the stub on a free port with the given catalog and stops it even if the block fails.
     */
    private fun withCatalog(skus: String, block: suspend (BackendSession) -> Unit) = runBlocking {
        val config = File.createTempFile("backend", ".json").apply { writeText("""{"catalog": $skus}""") }
        val stub = BackendStub.start(0, config)
        System.setProperty("dortenia.backend.url", stub.baseUrl)
        try { block(BackendSession(SessionStore(context), "0.1.13", "myket")) } finally { stub.stop() }
    }

    @Test
    fun catalogComesFromTheBackendAfterAFallbackThatIsNotKept() = withCatalog(
        """[{"skuId": "coins_small", "coinAmount": 250, "priceToman": 15000, "badge": "popular",
             "storeProductIds": {"myket": "ir.dortenia.small", "bazaar": "small"}},
            {"skuId": "no_ads", "coinAmount": 0, "priceToman": 59000, "storeProductIds": {"bazaar": "noads"},
             "kind": "non_consumable", "entitlement": "no_ads"}]""",
    ) { session ->
        var offline = true
        // Returns null for the catalog while offline is set and passes every other call to the
        // session.
        val backend = object : IapBackend by session {
            override suspend fun fetchCatalog() = if (offline) null else session.fetchCatalog()
        }
        val repo = CatalogRepository(backend, "myket")
        // A null fetch gives the built-in catalog.
        assertEquals(FallbackCatalog.skus, repo.catalog())
        offline = false
        // The next call fetches again, so the earlier fallback was not kept. coins_small takes its
        // product id for the store given to the repository, and no_ads, with no id for that store,
        // takes its skuId. A missing badge comes through as null.
        assertEquals(
            listOf(
                ShopSku("coins_small", 250, 15_000, ShopBadge.Popular, "ir.dortenia.small"),
                ShopSku("no_ads", 0, 59_000, null, "no_ads", entitlement = "no_ads"),
            ),
            repo.catalog(),
        )
    }

    @Test
    fun oneMalformedSkuFallsBackToTheBuiltInCatalog() = withCatalog(
        """[{"skuId": "coins_small", "coinAmount": 250, "priceToman": 15000, "storeProductIds": {"myket": "a"}},
            {"skuId": "coins_big", "coinAmount": 900, "priceToman": 45000}]""",
    ) { session ->
        assertEquals(FallbackCatalog.skus, CatalogRepository(session, "myket").catalog())
    }
}
