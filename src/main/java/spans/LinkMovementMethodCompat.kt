/*
 * Tracks the LinkClickableSpan under a touch. ACTION_DOWN finds the span and presses it, and
 * ACTION_UP or ACTION_CANCEL releases it. Every event then redraws and falls through to
 * LinkMovementMethod, which handles scrolling and the click.
 */
package spans

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

/** Holds the touched LinkClickableSpan pressed while the finger is down; the click comes on release. */
class LinkMovementMethodCompat : LinkMovementMethod() {

    /**
     * Kept between events, so the release clears the same span that was pressed.
     */
    private var pressedSpan: LinkClickableSpan? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val layout = widget.layout
                // Converts touch y to a line: subtract the padding, add the scroll.
                val line = layout.getLineForVertical(event.y.toInt() - widget.totalPaddingTop + widget.scrollY)
                val offset = layout.getOffsetForHorizontal(line, event.x - widget.totalPaddingLeft + widget.scrollX)
                // Takes the first span at the offset when several match; with none, pressedSpan
                // stays null.
                pressedSpan = buffer.getSpans(offset, offset, LinkClickableSpan::class.java).firstOrNull()
                pressedSpan?.pressed = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Cleared before super runs, so the colours are normal again when onClick fires.
                pressedSpan?.pressed = false
                pressedSpan = null
            }
        }
        // Needed because the spans' draw state is read only on redraw.
        widget.invalidate()
        return super.onTouchEvent(widget, buffer, event)
    }
}
