/*
 * Turns a SkuDetails' ISO 8601 subscription and trial strings into enums that the price and card
 * code branch on.
 */
package dravirio.soc.src

import com.android.billingclient.api.SkuDetails

/**
 * Order matters: getFreeTrialPeriod picks a unit by its index.
 */
enum class PeriodUnit { DAY, WEEK, MONTH, YEAR }

enum class SubscriptionPeriod { YEAR, SIX_MONTH, MONTH, WEEK }

data class FreeTrialPeriod(val count: Int, val unit: PeriodUnit)

/** The SKU's ISO 8601 billing period: P1W, P1M, P6M, or else a year. */
fun getSubscriptionPeriod(details: SkuDetails): SubscriptionPeriod {
    /**
     * Any other string, such as P3M or an empty one, counts as a year.
     */
    return when (details.subscriptionPeriod) {
        "P1W" -> SubscriptionPeriod.WEEK
        "P1M" -> SubscriptionPeriod.MONTH
        "P6M" -> SubscriptionPeriod.SIX_MONTH
        else -> SubscriptionPeriod.YEAR
    }
}

/** The SKU's ISO 8601 free trial, such as P3D or P1W; null when it has none. */
fun getFreeTrialPeriod(details: SkuDetails): FreeTrialPeriod? {
    // matchEntire needs the whole string to match, so an empty or compound trial such as P1W3D
    // gives null.
    val match = Regex("P(\\d+)([DWMY])").matchEntire(details.freeTrialPeriod) ?: return null
    // DWMY keeps PeriodUnit's order: P7D gives count 7 and index 0, DAY.
    return FreeTrialPeriod(match.groupValues[1].toInt(), PeriodUnit.values()["DWMY".indexOf(match.groupValues[2])])
}
