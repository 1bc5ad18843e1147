/*
 * Link span whose colours depend on a pressed flag that LinkMovementMethodCompat sets; subclasses
 * supply onClick.
 */
package spans

import android.text.TextPaint
import android.text.style.ClickableSpan

/** A link drawn in its normal colours, or its pressed ones while LinkMovementMethodCompat holds it pressed. */
abstract class LinkClickableSpan(
    private val color: Int,
    private val pressedColor: Int,
    private val backgroundColor: Int,
    private val pressedBackgroundColor: Int,
    private val underline: Boolean
) : ClickableSpan() {

    /**
     * Read only when the text is redrawn, so whoever changes it must invalidate the view.
     */
    var pressed = false

    override fun updateDrawState(ds: TextPaint) {
        ds.color = if (pressed) pressedColor else color
        ds.bgColor = if (pressed) pressedBackgroundColor else backgroundColor
        // The underline setting applies in both states.
        ds.isUnderlineText = underline
    }
}
