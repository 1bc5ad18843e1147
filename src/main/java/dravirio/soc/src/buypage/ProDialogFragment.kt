/*
 * Shows a subscription purchase dialog with a paged promo carousel on top, a product selection
 * list below and a terms line with clickable spans. newInstance stores the content container as
 * JSON in the arguments, and initViews reads it back, finds the views and sizes the pager and
 * product area from the screen height. initViews then attaches the adapter and dots and observes
 * ProConfigHolder's purchase and SKU detail updates. Each SKU detail update flows through
 * bindProducts into the selection view, whose product change callback rewrites the title with any
 * free trial. The close button can stay hidden until a configured delay, and pending delayed work
 * is cleared on dismiss.
 */
package dravirio.soc.src.buypage

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.SkuDetails

import dravirio.soc.src.FreeTrialPeriod
import dravirio.soc.src.PeriodUnit
import dravirio.soc.src.ProConfigHolder
import dravirio.soc.src.PurchaseCallback
import dravirio.soc.src.SubscriptionPeriod
import dravirio.soc.src.getFreeTrialPeriod
import dravirio.soc.src.getSubscriptionPeriod
import dravirio.soc.src.customview.GPProDialogProductData
import dravirio.soc.src.customview.GPProDialogProductDataContainer
import dravirio.soc.src.customview.GPProDialogProductSelectionView
import dravirio.soc.src.models.SpannableStringData
import dravirio.soc.src.models.SpannableStringType
import dravirio.soc.src.util.GPUtil

import java.util.UUID

import base.BaseDialogFragment
import spans.LinkClickableSpan
import spans.LinkMovementMethodCompat
import res.ResColor
import res.ResDrawable
import res.ResId
import res.ResLayout
import res.ResString
import res.ResStyle

class ProDialogFragment : BaseDialogFragment() {

    companion object {

        /**
         * The content is serialized to a JSON string under "content" so it survives fragment
         * recreation; "actionId" is only written when non-null, so initViews reads null when it
         * was absent.
         */
        fun newInstance(content: GPProDialogInfoContainer, actionId: String?): ProDialogFragment {
            val fragment = ProDialogFragment()

            val bundle = Bundle()
            bundle.putString("content", GPUtil.gson.toJson(content))
            actionId?.let {
                bundle.putString("actionId", it)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var pager: ViewPager
    private lateinit var adapter: ProPagerAdapter
    private lateinit var closeIcon: ImageView
    private lateinit var titleView: TextView
    private lateinit var termsView: TextView
    private lateinit var dotsLayout: LinearLayout
    private lateinit var productSelectionView: GPProDialogProductSelectionView
    private lateinit var proLayoutType: GPProDialogProductSelectionView.Type
    /**
     * Counts how many SKU detail updates onSkuDetailsChanged has received; it is incremented after
     * every call, whether or not products were rebound.
     */
    private var changeCount = 0
    private lateinit var content: GPProDialogInfoContainer
    private var actionId: String? = null
    private val dotViews = mutableListOf<AppCompatImageView>()
    private var firstLoad = true
    /**
     * The no-argument Handler binds to the looper of the thread creating the fragment; it only
     * carries the delayed close-button callback, which onDismiss removes.
     */
    private val handler = Handler()

    /**
     * With a trial period the title is free_trial_format filled with "count-unit", e.g. count 7
     * with DAY gives "7-" followed by the day string; without one it falls back to pro_title
     * parsed as HTML, passing the legacy mode flag on API 24 and up where the one-argument
     * overload is deprecated.
     */
    private fun showFreeTrial(freePeriod: FreeTrialPeriod?) {
        if (freePeriod != null) {
            val unit: CharSequence = when (freePeriod.unit) {
                PeriodUnit.DAY -> requireContext().getText(ResString.day)
                PeriodUnit.WEEK -> requireContext().getText(ResString.week)
                PeriodUnit.MONTH -> requireContext().getText(ResString.month)
                PeriodUnit.YEAR -> requireContext().getText(ResString.year)
            }
            titleView.text = requireContext().getString(ResString.free_trial_format, "${freePeriod.count}-${unit}")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            titleView.text = Html.fromHtml(requireContext().getString(ResString.pro_title), Html.FROM_HTML_MODE_LEGACY)
        } else {
            titleView.text = Html.fromHtml(requireContext().getString(ResString.pro_title))
        }
    }

    /**
     * The when covers the four subscription periods returned by getSubscriptionPeriod, so every
     * SKU maps to one plan name string.
     */
    private fun getPlanName(details: SkuDetails): String {
        return when (getSubscriptionPeriod(details)) {
            SubscriptionPeriod.YEAR -> baseActivity.getString(ResString.year_plan)
            SubscriptionPeriod.SIX_MONTH -> baseActivity.getString(ResString.six_month_plan)
            SubscriptionPeriod.MONTH -> baseActivity.getString(ResString.month_plan)
            SubscriptionPeriod.WEEK -> baseActivity.getString(ResString.week_plan)
        }
    }

    /**
     * The returned order is the display order used by bindProducts: VERTICAL gives main, extra,
     * base; HORIZONTAL gives extra, main, base; HORIZONTAL_SMALL gives base, main; any other type,
     * VERTICAL_SMALL included, gives main, base.
     */
    private fun getProductSkus(): List<String> {
        val config = ProConfigHolder.instance.config
        return if (proLayoutType == GPProDialogProductSelectionView.Type.VERTICAL) {
            listOf(
                config.mainSku(),
                config.extraSku(),
                config.baseSku()
            )
        } else if (proLayoutType == GPProDialogProductSelectionView.Type.HORIZONTAL) {
            listOf(
                config.extraSku(),
                config.mainSku(),
                config.baseSku()
            )
        } else if (proLayoutType == GPProDialogProductSelectionView.Type.HORIZONTAL_SMALL) {
            listOf(
                config.baseSku(),
                config.mainSku()
            )
        } else {
            listOf(
                config.mainSku(),
                config.baseSku()
            )
        }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * The passed flag is ignored; the dialog closes as soon as the holder records any purchase.
     */
    private fun onPurchasesUpdated(purchased: Boolean?) {
        if (ProConfigHolder.instance.purchases.isNotEmpty()) {
            dismiss()
        }
    }

    /**
     * Products are rebound when firstLoad is true or after at least one earlier update has been
     * counted.
     */
    private fun onSkuDetailsChanged(skuDetailsMap: Map<String, SkuDetails>) {
        if (firstLoad || changeCount > 0) {
            bindProducts(skuDetailsMap)
        }
        changeCount ++
    }

    /**
     * The isAdded check matters because this runs from a delayed callback that may fire after the
     * fragment is detached; it undoes the non-cancelable state set in initViews.
     */
    private fun showCloseButton() {
        if (isAdded) {
            isCancelable = true
            closeIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Builds one 8dp dot per page with a 4dp left margin on every dot but the first, marking the
     * pager's current item as selected.
     */
    private fun setupDots(content: GPProDialogInfoContainer) {
        dotsLayout.removeAllViews()
        for (i in 0 until content.list.count()) {
            val dot = AppCompatImageView(requireContext())
            dot.scaleType = ImageView.ScaleType.FIT_XY
            val params = LinearLayout.LayoutParams(
                GPUtil.dp2px(8),
                GPUtil.dp2px(8)
            )
            if (i != 0) {
                params.leftMargin = GPUtil.dp2px(4)
            }
            dot.layoutParams = params
            if (i == pager.currentItem) {
                dot.setImageResource(ResDrawable.dot_selected)
            } else {
                dot.setImageResource(ResDrawable.dot_normal)
            }
            dotsLayout.addView(dot)
            dotViews.add(dot)
        }
        // Clearing before adding keeps repeated setup calls from stacking duplicate page
        // listeners.
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(pageChangeListener)
        if (content.list.count() == 1) {
            dotsLayout.visibility = View.GONE
        } else {
            dotsLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Each span type is parsed repeatedly until GPUtil.parseSpannableString returns null; every
     * result supplies the rewritten text (first) and one span record (second), and text is
     * reassigned so the next parse runs on the rewritten string.
     */
    private fun setupTerms() {
        var text = getString(ResString.gp_pro_terms_privacy_restore)
        //找到需要点击的文字范围
        val list = mutableListOf<SpannableStringData>()
        for (t in SpannableStringType.values()) {
            while (true) {
                val result = GPUtil.parseSpannableString(
                    text,
                    t
                ) ?: break
                text = result.first
                list.add(result.second)
            }
        }

        val spanText = SpannableString(text)
        // Only CLICKABLE records receive a span; other types only affect the text rewriting above.
        for (r in list) {
            if (r.type == SpannableStringType.CLICKABLE) {
                spanText.setSpan(
                    TermsClickableSpan(
                        r, this, ContextCompat.getColor(baseActivity, ResColor.terms_text),
                        ContextCompat.getColor(baseActivity, ResColor.terms_text_pressed), ContextCompat.getColor(baseActivity, ResColor.terms_background),
                        ContextCompat.getColor(baseActivity, ResColor.terms_background_pressed)
                    ),
                    r.startIndex,
                    r.endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        // A link movement method is required for the clickable spans to receive touch clicks.
        termsView.movementMethod = LinkMovementMethodCompat()
        termsView.text = spanText
    }

    /**
     * Builds price rows for the configured SKUs from the latest detail map; SKUs without details
     * are skipped, and iteration follows getProductSkus, so display order is independent of map
     * order.
     */
    private fun bindProducts(
        skuDetailsMap: Map<String, SkuDetails>
    ) {
        val container =
            GPProDialogProductDataContainer()
        val productSkus = getProductSkus()
        val productDetails = skuDetailsMap.values.filter {
            productSkus.contains(it.sku)
        }
        val weekPlan = productDetails.firstOrNull { getSubscriptionPeriod(it) == SubscriptionPeriod.WEEK }
        // If any configured SKU is weekly, per-period prices are shown per week, otherwise per
        // month; e.g. monthly plus yearly SKUs give MONTH.
        val perPeriodUnit = if (weekPlan == null) {
            GPUtil.PricePeriodUnit.MONTH
        } else {
            GPUtil.PricePeriodUnit.WEEK
        }
        for (s in productSkus) {
            val skuDetails = skuDetailsMap[s] ?: continue
            val pricePerPeriod = GPUtil.formatPrice(skuDetails, true, perPeriodUnit)
            val priceTotalPeriod = GPUtil.formatPrice(skuDetails, false)
            container.priceData.add(
                GPProDialogProductData(
                    s, getPlanName(skuDetails),
                    pricePerPeriod, priceTotalPeriod,

                    GPUtil.getDiscountPercent(
                        skuDetails, skuDetailsMap[ProConfigHolder.instance.config.baseSku()]
                    ), perPeriodUnit, getFreeTrialPeriod(skuDetails)
                    , skuDetailsMap[ProConfigHolder.instance.config.baseSku()]?.let {
                        // Gives the base SKU's monthly price times 12 as a formatted amount, e.g.
                        // a 4.99 monthly amount becomes 59.88; an empty string is used when the
                        // base SKU has no details.
                        GPUtil.formatPriceAmount(
                            it,
                            12 * GPUtil.getPriceAmount(it, true, GPUtil.PricePeriodUnit.MONTH)
                        )
                    } ?: ""
                )
            )
        }
        productSelectionView.setData(container)
    }

    override fun getThemeRes(): Int {
        return ResStyle.ProDialog
    }

    /**
     * Each call yields a fresh random UUID, so no two requests share an id.
     */
    override fun createRequestId(): String {
        return UUID.randomUUID().toString()
    }

    override fun getLayoutRes(): Int {
        return ResLayout.dialog_pro
    }

    /**
     * proLayoutType must be set here before products are bound, since getProductSkus reads it when
     * the SKU detail observer fires.
     */
    override protected fun initViews() {
        content = GPUtil.gson.fromJson(arguments?.getString("content"), GPProDialogInfoContainer::class.java)
        actionId = arguments?.getString("actionId")
        pager = rootView.findViewById(ResId.pager)
        closeIcon = rootView.findViewById(ResId.close)
        titleView = rootView.findViewById(ResId.app_name)
        dotsLayout = rootView.findViewById(ResId.ly_dots)
        termsView = rootView.findViewById(ResId.terms)
        productSelectionView = rootView.findViewById(ResId.main_ly_bottom)
        proLayoutType =
            GPProDialogProductSelectionView.Type.fromValue(ProConfigHolder.instance.config.layoutType())
        productSelectionView.setup(proLayoutType, baseActivity)
        setupTerms()

        val statusBarHeight = GPUtil.getStatusBarHeight()

        // Share the screen height between the pager and the product list
        val activityHeight = Resources.getSystem().displayMetrics.heightPixels - statusBarHeight
        var bottomHeight = GPUtil.dp2px(156)
        var productsHeight = GPUtil.dp2px(260)
        var topPagerHeight = GPUtil.getScreenWidth() - GPUtil.dp2px(24) + GPUtil.dp2px(28)

        if (proLayoutType == GPProDialogProductSelectionView.Type.HORIZONTAL_SMALL) {
            productsHeight = GPUtil.dp2px(180)
        } else if (proLayoutType == GPProDialogProductSelectionView.Type.VERTICAL_SMALL) {
            productsHeight = GPUtil.dp2px(180)
        }

        var leftoverHeight = activityHeight - productsHeight - bottomHeight
        if (topPagerHeight > leftoverHeight) {
            // When 100dp or less is left, the pager keeps its width-based height.
            if (leftoverHeight <= GPUtil.dp2px(100)) {
            } else {
                topPagerHeight = leftoverHeight
            }
        } else {
            // When the pager fits, the space left without the products is recomputed and the
            // product area grows by at most 100dp into it.
            leftoverHeight = activityHeight - topPagerHeight - bottomHeight
            if (leftoverHeight > productsHeight) {
                productsHeight = if (leftoverHeight > productsHeight + GPUtil.dp2px(100)) {
                    productsHeight + GPUtil.dp2px(100)
                } else {
                    leftoverHeight
                }
            }
        }

        productSelectionView.layoutParams.height = productsHeight
        productSelectionView.requestLayout()
        pager.layoutParams.height = topPagerHeight
        pager.requestLayout()

        adapter = ProPagerAdapter(childFragmentManager, content, topPagerHeight)
        pager.adapter = adapter
        // Keeps every page alive up to a cap of 5, e.g. 3 pages give a limit of 3 and 8 pages give
        // 5.
        pager.offscreenPageLimit = if (content.list.size < 5) {
            content.list.size
        } else {
            5
        }
        pager.currentItem = 0
        // Only an index above 0 moves the pager, so an unmatched action id (any index of 0 or
        // below) leaves the first page shown.
        actionId?.let {
            val index = content.getIndexForActionId(it)
            if (index > 0) {
                pager.currentItem = index
            }
        }

        setupDots(content)

        // A null selection passes a null trial period, which restores the default HTML title.
        productSelectionView.setProductChangeListener {
            showFreeTrial(it?.freeTrialPeriod)
        }
        closeIcon.setOnClickListener {
            onCloseClick(it)
        }

        // Both observers are bound to this fragment's lifecycle, so updates stop once it is
        // destroyed.
        ProConfigHolder.instance.purchaseUpdated.observe(this) {
            onPurchasesUpdated(it)
        }

        ProConfigHolder.instance.skuDetails.observe(this) {
            onSkuDetailsChanged(it)
        }

        // A negative delay leaves the close icon as laid out and the dialog cancelable; zero or
        // more hides it and blocks cancelling until showCloseButton runs.
        if (ProConfigHolder.instance.config.closeDelay() >= 0L) {
            closeIcon.visibility = View.GONE
            isCancelable = false
            handler.postDelayed({
                showCloseButton()
            }, ProConfigHolder.instance.config.closeDelay())
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Removing all callbacks stops a pending showCloseButton from running after dismissal; the
        // activity is then told only if it implements PurchaseCallback.
        handler.removeCallbacksAndMessages(null)
        (baseActivity as? PurchaseCallback)?.onProDialogDismissed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, ResStyle.ProDialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only page selection is handled; it highlights the dot whose index matches the new page.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageSelected(position: Int) {
            for ((i, v) in dotViews.withIndex()) {
                if (position == i) {
                    v.setImageResource(ResDrawable.dot_selected)
                } else {
                    v.setImageResource(ResDrawable.dot_normal)
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Routes clicks by span id: 1 opens terms, 2 the privacy policy, 3 restores purchases, and any
     * other id does nothing; the four colors are the normal and pressed text and background
     * colors.
     */
    private class TermsClickableSpan(
        private val data: SpannableStringData, private val fragment: ProDialogFragment,
        orgColor: Int, pressedColor: Int,
        orgBackgroundColor: Int,
        pressedBackgroundColor: Int
    ) :
        LinkClickableSpan(
            orgColor,
            pressedColor,
            orgBackgroundColor,
            pressedBackgroundColor,
            false
        ) {
        override fun onClick(widget: View) {
            when (data.spanId) {
                1 -> {
                    ProConfigHolder.instance.config.openTerms(fragment.baseActivity)
                }
                2 -> {
                    ProConfigHolder.instance.config.openPrivacyPolicy(fragment.baseActivity)
                }
                3 -> {
                    ProConfigHolder.instance.config.restorePurchases(fragment.baseActivity)
                }
            }
        }
    }
}
