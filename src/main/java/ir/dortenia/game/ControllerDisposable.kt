/*
 * DisposableEffect result that disposes the held PurchaseController when the effect leaves
 * composition or restarts.
 */
package ir.dortenia.game

import androidx.compose.runtime.DisposableEffectResult

import ir.dortenia.game.shop.PurchaseController

internal class ControllerDisposable(private val controller: PurchaseController) : DisposableEffectResult {
    override fun dispose() = controller.dispose()
}
