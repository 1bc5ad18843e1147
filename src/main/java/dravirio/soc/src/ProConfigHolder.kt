/*
 * Singleton through which the app passes its config, purchases and SKU details to the dialog. The
 * LiveData fields let an open dialog react to later updates.
 */
package dravirio.soc.src

import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/** What the app hands to the pro dialog: its config and what its billing client answered. */
class ProConfigHolder {

    companion object {
        val instance = ProConfigHolder()
    }

    /**
     * Must be set before a dialog is shown; ExampleActivity sets it in onCreate.
     */
    lateinit var config: ProConfig
    /**
     * Tests set this before posting purchaseUpdated.
     */
    var purchases: List<Purchase> = emptyList()
    val purchaseUpdated = MutableLiveData<Boolean>()
    val skuDetails = MutableLiveData<Map<String, SkuDetails>>()
}
