/*
 * A test host that acts as both the app's ProConfig and its PurchaseCallback. Its mutable fields
 * answer the config calls, so a test can change the layout type or close delay before opening a
 * dialog. Its counters record what the dialog called back. The companion holds the sample plans
 * and feature pages that both test classes share.
 */
package example

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.SkuDetails

import dravirio.soc.src.ProConfig
import dravirio.soc.src.ProConfigHolder
import dravirio.soc.src.PurchaseCallback
import dravirio.soc.src.buypage.GPProDialogInfo
import dravirio.soc.src.buypage.GPProDialogInfoContainer
import dravirio.soc.src.buypage.ProDialogFragment

/**
 * How an app shows the pro dialog: it hands its ProConfig to ProConfigHolder, posts the SKU
 * details that its billing client answered (here made from the same JSON), and shows the dialog.
 */
class ExampleActivity : FragmentActivity(), ProConfig, PurchaseCallback {

    companion object {
        /** A subscription's details as a billing client answers them. */
        fun skuJson(sku: String, micros: Long, period: String, trial: String = ""): String {
            // Carries only the fields that the period, price and trial code reads;
            // price_amount_micros is in millionths of a dollar.
            return """{"productId":"$sku","type":"subs","price_amount_micros":$micros,"price_currency_code":"USD","subscriptionPeriod":"$period","freeTrialPeriod":"$trial"}"""
        }

        /**
         * Yearly at 29.99, weekly at 1.99 with a seven-day trial, and monthly at 4.99.
         */
        val SKU_JSON = listOf(skuJson("pro_year", 29_990_000, "P1Y"), skuJson("pro_week", 1_990_000, "P1W", "P7D"), skuJson("pro_month", 4_990_000, "P1M"))
        /**
         * The third item's id, backup, is the one the action-id test looks up.
         */
        val CONTENT = GPProDialogInfoContainer(
            listOf(
                GPProDialogInfo("no_ads", "No ads", "Use the app without ads"),
                GPProDialogInfo("themes", "All themes", "Every theme unlocked"),
                GPProDialogInfo("backup", "Cloud backup", "Your notes kept safe")
            )
        )
    }

    /**
     * Returned by layoutType(); 0 gives the default card order.
     */
    var layoutType = 0
    /**
     * Negative, so close shows at once unless a test sets a delay.
     */
    var closeDelay = -1L
    /** The links opened, in order; a real app opens its pages and asks its billing client here. */
    val opened = mutableListOf<String>()
    /**
     * Counts onProDialogDismissed calls.
     */
    var dismissCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any dialog can be shown, since config is lateinit.
        ProConfigHolder.instance.config = this
        // Keyed by sku, the same keys that mainSku, extraSku and baseSku return.
        ProConfigHolder.instance.skuDetails.value = SKU_JSON.map { SkuDetails(it) }.associateBy { it.sku }
    }

    fun showProDialog(actionId: String?, content: GPProDialogInfoContainer = CONTENT): ProDialogFragment {
        val dialog = ProDialogFragment.newInstance(content, actionId)
        // show commits asynchronously, so callers idle the main looper before reading views.
        dialog.show(supportFragmentManager, "pro")
        return dialog
    }

    /**
     * main, extra and base are the yearly, weekly and monthly plans.
     */
    override fun mainSku(): String = "pro_year"

    override fun extraSku(): String = "pro_week"

    override fun baseSku(): String = "pro_month"

    override fun layoutType(): Int = layoutType

    override fun closeDelay(): Long = closeDelay

    override fun openTerms(activity: Activity) {
        opened.add("terms")
    }

    override fun openPrivacyPolicy(activity: Activity) {
        opened.add("privacy")
    }

    override fun restorePurchases(activity: Activity) {
        opened.add("restore")
    }

    override fun onProDialogDismissed() {
        dismissCount++
    }
}
