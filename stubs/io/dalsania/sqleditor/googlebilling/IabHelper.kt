// Stand-in for the in-app billing helper (IabHelper): no billing service is reached. Setup succeeds
// and the inventory holds no purchase.
package io.dalsania.sqleditor.googlebilling

import android.content.Context
import android.content.Intent

/**
 * Calls each listener before returning, whereas IabHelper answers later from the billing service,
 * and never claims an activity result.
 */
class IabHelper(context: Context, base64PublicKey: String) {

    class IabResult(val success: Boolean, val message: String)

    class Inventory(private val skus: Set<String>) {
        fun hasPurchase(sku: String) = skus.contains(sku)
    }

    fun interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    fun interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult, inv: Inventory)
    }

    fun startSetup(listener: OnIabSetupFinishedListener) {
        listener.onIabSetupFinished(IabResult(true, "Setup successful."))
    }

    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) {
        listener.onQueryInventoryFinished(IabResult(true, "Inventory refresh successful."), Inventory(emptySet()))
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false

    fun dispose() {
    }
}
