package ir.dortenia.game.shop

import androidx.activity.ComponentActivity

/** Creates the Myket purchase controller for [activity]. */
fun storePurchaseController(activity: ComponentActivity, coordinator: IapCoordinator): PurchaseController =
    MyketPurchaseController(activity, coordinator)
