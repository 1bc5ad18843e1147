/*
 * The contract through which the pro dialog asks the app for its plans, its layout and its link
 * actions.
 */
package dravirio.soc.src

import android.app.Activity

/** Implemented by the app that shows the pro dialog: its SKUs, layout and links. */
interface ProConfig {
    /**
     * mainSku, extraSku and baseSku name keys of ProConfigHolder.skuDetails.
     */
    fun mainSku(): String
    fun extraSku(): String
    fun baseSku(): String
    fun layoutType(): Int
    /** Milliseconds before the close icon shows; negative shows it at once. */
    fun closeDelay(): Long
    fun openTerms(activity: Activity)
    fun openPrivacyPolicy(activity: Activity)
    fun restorePurchases(activity: Activity)
}
