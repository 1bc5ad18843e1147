/*
 * Robolectric tests that open ProDialogFragment from ExampleActivity and check its pages, dots,
 * plan cards, terms links, close timing and dismissal. Each test shows a dialog through open,
 * which idles the main looper so the fragment transaction and LiveData deliveries finish before
 * views are read through rootView. ProConfigHolder is a process-wide singleton, so whatever a test
 * puts there must be reset afterwards.
 */
package dravirio.soc.src.buypage

import android.os.Looper
import android.text.Spanned
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import dravirio.soc.src.ProConfigHolder
import dravirio.soc.src.R

import example.ExampleActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import spans.LinkClickableSpan

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProDialogFragmentTest {

    private lateinit var activity: ExampleActivity

    /**
     * setup drives the activity through onCreate, so ProConfigHolder is filled before any dialog
     * opens.
     */
    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Reset because the singleton outlives each test.
        ProConfigHolder.instance.purchases = emptyList()
    }

    private fun idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(actionId: String? = null, content: GPProDialogInfoContainer = ExampleActivity.CONTENT): ProDialogFragment {
        val dialog = activity.showProDialog(actionId, content)
        idle()
        return dialog
    }

    /**
     * Reads from rootView, which BaseDialogFragment fills when the view is created.
     */
    private fun <T : View> ProDialogFragment.find(id: Int): T = rootView.findViewById(id)

    private fun ProDialogFragment.text(id: Int): String = find<TextView>(id).text.toString()

    private fun ProDialogFragment.pager(): ViewPager = find(R.id.pager)

    private fun ProDialogFragment.dots(): List<Int> {
        val dots = find<ViewGroup>(R.id.ly_dots)
        // Compares the resource id that each dot's drawable was made from, through Robolectric's
        // shadow.
        return (0 until dots.childCount).map { shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId }
    }

    private fun ProDialogFragment.cards(): List<TextView> {
        val cards = find<ViewGroup>(R.id.main_ly_bottom)
        // Assumes every child of main_ly_bottom is a card TextView.
        return (0 until cards.childCount).map { cards.getChildAt(it) as TextView }
    }

    private fun ProDialogFragment.cardTexts(): List<String> = cards().map { it.text.toString() }

    private val selected = R.drawable.dot_selected
    private val normal = R.drawable.dot_normal

    @Test
    fun opensWithPagesDotsTitleTermsAndPlans() {
        val dialog = open()
        val pager = dialog.pager()
        assertEquals(3, pager.adapter!!.count)
        // A page's text is the title and description joined by a newline, as ProPagerAdapter
        // builds it.
        assertEquals("No ads\nUse the app without ads", (pager.getChildAt(0) as TextView).text)
        assertTrue(pager.layoutParams.height > 0)
        assertEquals(listOf(selected, normal, normal), dialog.dots())
        assertEquals(View.VISIBLE, dialog.find<View>(R.id.ly_dots).visibility)
        assertEquals("Go Pro", dialog.text(R.id.app_name))
        assertEquals("Terms of Use | Privacy Policy | Restore", dialog.text(R.id.terms))
        assertEquals(3, dialog.cards().size)

        // With a single page the dots are hidden.
        val single = open(null, GPProDialogInfoContainer(ExampleActivity.CONTENT.list.take(1)))
        assertEquals(View.GONE, single.find<View>(R.id.ly_dots).visibility)
    }

    @Test
    fun opensAtTheActionIdsPageOrElseTheFirst() {
        val backup = open("backup")
        // backup is index 2 of CONTENT. An unknown id gives -1, and the pager stays on page 0.
        assertEquals(2, backup.pager().currentItem)
        assertEquals(listOf(normal, normal, selected), backup.dots())
        assertEquals(0, open("unknown").pager().currentItem)
    }

    @Test
    fun selectingAPageMovesTheSelectedDot() {
        val dialog = open()
        dialog.pager().currentItem = 1
        assertEquals(listOf(normal, selected, normal), dialog.dots())
    }

    @Test
    fun plansFollowTheLayoutTypesOrderPricedPerWeek() {
        // Prices per week: yearly 29.99 / 52 ≈ 0.58 and monthly 4.99 / 4.333 ≈ 1.15. Per month,
        // the yearly plan is 50% below the monthly one. The weekly plan, at about 8.62 a month,
        // gets no discount line. 59.88 is 12 × 4.99.
        assertEquals(
            listOf(
                "Yearly\n$0.58/week\n$29.99\n-50%\n$59.88",
                "Weekly\n$1.99/week\n$1.99\n7-day free trial\n$59.88",
                "Monthly\n$1.15/week\n$4.99\n$59.88"
            ),
            open().cardTexts()
        )
        // Maps each layout type to its card order for main pro_year, extra pro_week and base
        // pro_month; the unknown type 9 orders like 0.
        val orders = mapOf(
            1 to listOf("Weekly", "Yearly", "Monthly"),
            2 to listOf("Yearly", "Monthly"),
            3 to listOf("Monthly", "Yearly"),
            9 to listOf("Yearly", "Weekly", "Monthly")
        )
        for ((type, names) in orders) {
            // Changed between opens, so each new dialog reads the new value from the config.
            activity.layoutType = type
            assertEquals(names, open().cardTexts().map { it.lines().first() })
        }
    }

    @Test
    fun newSkuDetailsRebindSkippingMissingOnesPricedPerMonth() {
        val dialog = open()
        // With pro_week left out only two cards remain, now priced per month: 29.99 / 12 ≈ 2.50.
        val details = ExampleActivity.SKU_JSON.map { SkuDetails(it) }.filter { it.sku != "pro_week" }
        ProConfigHolder.instance.skuDetails.value = details.associateBy { it.sku }
        idle()
        assertEquals(
            listOf("Yearly\n$2.50/month\n$29.99\n-50%\n$59.88", "Monthly\n$4.99/month\n$4.99\n$59.88"),
            dialog.cardTexts()
        )
    }

    @Test
    fun choosingAPlanShowsItsFreeTrialInTheTitle() {
        val dialog = open()
        // Card 1 is the weekly plan, the only one with a free trial.
        dialog.cards()[1].performClick()
        assertTrue(dialog.cards()[1].isSelected)
        assertEquals("7-day free trial", dialog.text(R.id.app_name))
        dialog.cards()[0].performClick()
        assertEquals("Go Pro", dialog.text(R.id.app_name))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun termsLinksShowPressedColoursAndReachTheConfig() {
        val terms = open().find<TextView>(R.id.terms)
        val text = terms.text as Spanned
        val pressedColor = ContextCompat.getColor(activity, R.color.terms_text_pressed)
        for (span in text.getSpans(0, text.length, LinkClickableSpan::class.java)) {
            // One character into the span and one pixel below the line top, so the touch falls
            // inside the link.
            val offset = text.getSpanStart(span) + 1
            val x = terms.layout.getPrimaryHorizontal(offset) + terms.totalPaddingLeft
            val y = terms.layout.getLineTop(terms.layout.getLineForOffset(offset)) + terms.totalPaddingTop + 1f
            terms.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            val paint = TextPaint()
            span.updateDrawState(paint)
            // The down event made LinkMovementMethodCompat press the span, so the pressed colour
            // is drawn.
            assertEquals(pressedColor, paint.color)
            // The release clears the flag and lets LinkMovementMethod fire the span's click.
            terms.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
            assertFalse(span.pressed)
        }
        // The clicks reached the config in span order.
        assertEquals(listOf("terms", "privacy", "restore"), activity.opened)
    }

    @Test
    fun closeShowsAfterTheDelayAndDismissingTellsTheActivity() {
        val shown = open()
        // The default closeDelay of -1 shows close at once and leaves the dialog cancelable.
        assertEquals(View.VISIBLE, shown.find<View>(R.id.close).visibility)
        assertTrue(shown.isCancelable)

        activity.closeDelay = 1000
        val dialog = open()
        val close = dialog.find<View>(R.id.close)
        assertEquals(View.GONE, close.visibility)
        assertFalse(dialog.isCancelable)
        // Advances the looper clock by the delay, which runs the posted task that reveals close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(View.VISIBLE, close.visibility)
        assertTrue(dialog.isCancelable)

        // Closing dismisses the fragment and tells the activity through PurchaseCallback.
        close.performClick()
        idle()
        assertFalse(dialog.isAdded)
        assertEquals(1, activity.dismissCount)
    }

    @Test
    fun aPurchaseMadeElsewhereDismissesTheDialog() {
        val dialog = open()
        // With no purchases, an update leaves the dialog open.
        ProConfigHolder.instance.purchaseUpdated.value = true
        idle()
        assertTrue(dialog.isAdded)

        // A purchase listed before the update makes the update close the dialog.
        ProConfigHolder.instance.purchases = listOf(Purchase("""{"productId":"pro_year","purchaseToken":"token","purchaseState":1}""", "signature"))
        ProConfigHolder.instance.purchaseUpdated.value = true
        idle()
        assertFalse(dialog.isAdded)
        assertEquals(1, activity.dismissCount)
    }
}
