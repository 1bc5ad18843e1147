/*
 * Draws plan cards as TextViews inside this LinearLayout. setup sets the orientation from the
 * layout type. setData rebuilds one card per product and selects the first. A tap on a card runs
 * select, which marks only that card selected and passes its data to the change listener. Set the
 * listener before setData, or the first selection goes unheard.
 */
package dravirio.soc.src.customview

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import dravirio.soc.src.util.GPUtil

import res.ResDrawable
import res.ResString

/** The plan cards: one per product, the first selected, a tap selecting another. */
class GPProDialogProductSelectionView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * value is the Int the app supplies; fromValue maps it back.
     */
    enum class Type(val value: Int) {
        VERTICAL(0),
        HORIZONTAL(1),
        VERTICAL_SMALL(2),
        HORIZONTAL_SMALL(3);

        companion object {
            /** An unknown value gives VERTICAL. */
            fun fromValue(value: Int): Type {
                // For example, 9 gives VERTICAL.
                return values().firstOrNull { it.value == value } ?: VERTICAL
            }
        }
    }

    private var productChangeListener: ((GPProDialogProductData?) -> Unit)? = null

    fun setProductChangeListener(listener: (GPProDialogProductData?) -> Unit) {
        productChangeListener = listener
    }

    fun setup(type: Type, activity: Activity) {
        // Only the two vertical types stack cards; both horizontal types set them side by side.
        orientation = if (type == Type.VERTICAL || type == Type.VERTICAL_SMALL) {
            LinearLayout.VERTICAL
        } else {
            LinearLayout.HORIZONTAL
        }
    }

    fun setData(container: GPProDialogProductDataContainer) {
        // Old cards are removed, so a second call replaces them and resets the selection to the
        // first card.
        removeAllViews()
        for (data in container.priceData) {
            val card = TextView(context)
            // The tag carries the data that select hands to the listener.
            card.tag = data
            card.text = getCardText(data)
            card.gravity = Gravity.CENTER
            card.setBackgroundResource(ResDrawable.plan_card)
            card.setOnClickListener { select(it) }
            // MATCH_PARENT with weight 1 makes the cards share the row or column equally.
            addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f))
        }
        // With no products getChildAt(0) is null, so no card is selected and the listener gets
        // null.
        select(getChildAt(0))
    }

    private fun getCardText(data: GPProDialogProductData): String {
        // Any unit other than WEEK is labelled as a month.
        val unit = context.getString(if (data.perPeriodUnit == GPUtil.PricePeriodUnit.WEEK) ResString.week else ResString.month)
        val lines = mutableListOf(data.planName, "${data.pricePerPeriod}/$unit", data.priceTotalPeriod)
        // Only a positive discount is shown. A weekly plan that costs more per month than the base
        // plan gets a negative percent and no line.
        if (data.discountPercent > 0) {
            lines.add("-${data.discountPercent}%")
        }
        data.freeTrialPeriod?.let {
            // The count and the lowercased unit name make 7-day for P7D.
            lines.add(context.getString(ResString.free_trial_format, "${it.count}-${it.unit.name.lowercase()}"))
        }
        lines.add(data.basePriceYear)
        // Empty values, such as an empty basePriceYear, are dropped instead of leaving blank
        // lines.
        return lines.filter { it.isNotEmpty() }.joinToString("\n")
    }

    private fun select(card: View?) {
        for (i in 0 until childCount) {
            // Compared by reference, so exactly one card is selected, or none.
            getChildAt(i).isSelected = getChildAt(i) == card
        }
        // Runs on every tap, even when the same card is tapped again.
        productChangeListener?.invoke(card?.tag as GPProDialogProductData?)
    }
}
