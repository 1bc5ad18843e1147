/*
 * Helpers for the pro dialog: screen metrics from system resources, plan prices from SkuDetails,
 * and marker stripping for link text. A price flows from priceAmountMicros through getPriceAmount,
 * which scales a plan to a week or a month. From there it goes to formatPriceAmount for display,
 * or to getDiscountPercent for comparison with the base plan.
 */
package dravirio.soc.src.util

import android.content.res.Resources

import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson

import dravirio.soc.src.SubscriptionPeriod
import dravirio.soc.src.getSubscriptionPeriod
import dravirio.soc.src.models.SpannableStringData
import dravirio.soc.src.models.SpannableStringType

import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToInt

object GPUtil {

    enum class PricePeriodUnit { WEEK, MONTH }

    /**
     * About 4.333, so that a year is 52 weeks and a month is 52/12 weeks.
     */
    private const val WEEKS_PER_MONTH = 52 / 12.0

    val gson = Gson()

    fun dp2px(dp: Int): Int {
        // Adding 0.5 before truncating rounds the result: 10 dp at density 2.625 gives 26.25 + 0.5
        // = 26.75, so 26 px.
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    fun getStatusBarHeight(): Int {
        val resources = Resources.getSystem()
        // Looked up by name in the platform's android package; 0 when the dimen is absent.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    fun getScreenWidth(): Int {
        // Uses the system resources' display metrics, not an activity window's.
        return Resources.getSystem().displayMetrics.widthPixels
    }

    /** The plan's total price, or its price per week or per month of its period. */
    fun getPriceAmount(details: SkuDetails, perPeriod: Boolean, unit: PricePeriodUnit): Double {
        // Micros divided by a million: 29_990_000 gives 29.99.
        val total = details.priceAmountMicros / 1_000_000.0
        if (!perPeriod) {
            return total
        }
        // Period length in weeks; an unrecognised period counts as a 52-week year.
        val weeks = when (getSubscriptionPeriod(details)) {
            SubscriptionPeriod.WEEK -> 1.0
            SubscriptionPeriod.MONTH -> WEEKS_PER_MONTH
            SubscriptionPeriod.SIX_MONTH -> 6 * WEEKS_PER_MONTH
            SubscriptionPeriod.YEAR -> 12 * WEEKS_PER_MONTH
        }
        // For 29.99 a year: 29.99 / 52 ≈ 0.577 a week, or that times 4.333 ≈ 2.499 a month.
        return if (unit == PricePeriodUnit.WEEK) total / weeks else total / weeks * WEEKS_PER_MONTH
    }

    fun formatPriceAmount(details: SkuDetails, amount: Double): String {
        // Uses the default locale's currency format with the SKU's own currency; USD in a US
        // English locale prints as $29.99.
        val format = NumberFormat.getCurrencyInstance()
        format.currency = Currency.getInstance(details.priceCurrencyCode)
        return format.format(amount)
    }

    fun formatPrice(details: SkuDetails, perPeriod: Boolean, unit: PricePeriodUnit = PricePeriodUnit.MONTH): String {
        return formatPriceAmount(details, getPriceAmount(details, perPeriod, unit))
    }

    /** How many percent cheaper per month the plan is than the base SKU; 0 without a base. */
    fun getDiscountPercent(details: SkuDetails, base: SkuDetails?): Int {
        // Yearly at 2.499 a month against monthly at 4.99 gives a ratio of 0.501, so 50. A plan
        // that costs more per month gives a negative value.
        if (base == null) {
            return 0
        }
        val ratio = getPriceAmount(details, true, PricePeriodUnit.MONTH) / getPriceAmount(base, true, PricePeriodUnit.MONTH)
        return ((1 - ratio) * 100).roundToInt()
    }

    /**
     * Strips the first marker of this type from the text: gives the text without it and where the
     * marked text now lies, or null when no marker of the type is left.
     */
    fun parseSpannableString(text: String, type: SpannableStringType): Pair<String, SpannableStringData>? {
        // \1 makes the closing tag carry the opening id, .*? stops at the first such close, and .
        // never crosses a line break.
        val match = Regex("\\[${type.tag}(\\d+)](.*?)\\[/${type.tag}\\1]").find(text) ?: return null
        val inner = match.groupValues[2]
        // The indices hold in the returned text, but stripping a marker that lies earlier shifts
        // them. For example, Read [a1]terms[/a1] gives start 5 and end 10.
        val start = match.range.first
        return Pair(
            text.replaceRange(match.range, inner),
            SpannableStringData(type, match.groupValues[1].toInt(), start, start + inner.length)
        )
    }
}
