/*
 * The values for one plan card, and the container handed to
 * GPProDialogProductSelectionView.setData.
 */
package dravirio.soc.src.customview

import dravirio.soc.src.FreeTrialPeriod
import dravirio.soc.src.util.GPUtil

/** One plan card's values, as ProDialogFragment formats them. */
data class GPProDialogProductData(
    val sku: String,
    val planName: String,
    val pricePerPeriod: String,
    val priceTotalPeriod: String,
    val discountPercent: Int,
    val perPeriodUnit: GPUtil.PricePeriodUnit,
    val freeTrialPeriod: FreeTrialPeriod?,
    val basePriceYear: String
)

class GPProDialogProductDataContainer {
    /**
     * List order is card order; setData selects the first entry.
     */
    val priceData = mutableListOf<GPProDialogProductData>()
}
