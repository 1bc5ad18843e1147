/*
 * Unit tests for period parsing, per-period prices and marker stripping, using SkuDetails built
 * from ExampleActivity.skuJson.
 */
package dravirio.soc.src.util

import com.android.billingclient.api.SkuDetails

import dravirio.soc.src.FreeTrialPeriod
import dravirio.soc.src.PeriodUnit
import dravirio.soc.src.SubscriptionPeriod
import dravirio.soc.src.getFreeTrialPeriod
import dravirio.soc.src.getSubscriptionPeriod
import dravirio.soc.src.models.SpannableStringData
import dravirio.soc.src.models.SpannableStringType

import example.ExampleActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GPUtilTest {

    /**
     * Every SKU is named p; only the period, price and trial vary.
     */
    private fun sku(period: String, micros: Long, trial: String = ""): SkuDetails {
        return SkuDetails(ExampleActivity.skuJson("p", micros, period, trial))
    }

    @Test
    fun readsIsoPeriods() {
        // P6M maps to its own value, P3D reads as three days, and a missing trial gives null.
        assertEquals(SubscriptionPeriod.SIX_MONTH, getSubscriptionPeriod(sku("P6M", 0)))
        assertEquals(FreeTrialPeriod(3, PeriodUnit.DAY), getFreeTrialPeriod(sku("P1Y", 0, "P3D")))
        assertNull(getFreeTrialPeriod(sku("P1Y", 0)))
    }

    @Test
    fun sixMonthPricesPerWeekAndPerMonth() {
        // 26 over six months of 26 weeks gives exactly 1 a week, and 52/12 a month.
        val sixMonths = sku("P6M", 26_000_000)
        assertEquals(1.0, GPUtil.getPriceAmount(sixMonths, true, GPUtil.PricePeriodUnit.WEEK), 1e-9)
        assertEquals(52 / 12.0, GPUtil.getPriceAmount(sixMonths, true, GPUtil.PricePeriodUnit.MONTH), 1e-9)
        // No base plan means no discount.
        assertEquals(0, GPUtil.getDiscountPercent(sixMonths, null))
    }

    @Test
    fun stripsOneMarkerOfTheTypeAtATime() {
        val first = GPUtil.parseSpannableString("Read [a1]terms[/a1] and [a2]policy[/a2]", SpannableStringType.CLICKABLE)!!
        // The marked text terms starts at 5 and ends at 10; [a2] is left for the next call.
        assertEquals(Pair("Read terms and [a2]policy[/a2]", SpannableStringData(SpannableStringType.CLICKABLE, 1, 5, 10)), first)
        val second = GPUtil.parseSpannableString(first.first, SpannableStringType.CLICKABLE)!!
        // In the stripped text, policy starts at 15 and ends at 21.
        assertEquals(Pair("Read terms and policy", SpannableStringData(SpannableStringType.CLICKABLE, 2, 15, 21)), second)
        assertNull(GPUtil.parseSpannableString(second.first, SpannableStringType.CLICKABLE))
        // PLAIN looks only for p tags, so a markers are not found.
        assertNull(GPUtil.parseSpannableString("[a1]terms[/a1]", SpannableStringType.PLAIN))
    }
}
