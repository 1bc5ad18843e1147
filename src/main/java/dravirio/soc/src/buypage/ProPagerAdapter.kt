/*
 * Feeds the pro dialog's ViewPager one text page per GPProDialogInfo. getItem packs the item's
 * title, description and the page height into arguments. PageFragment builds a centred TextView
 * from those arguments, so the fragment manager can recreate a page from its arguments alone.
 */
package dravirio.soc.src.buypage

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** One page per feature item of the content, each as high as the pager. */
class ProPagerAdapter(
    fragmentManager: FragmentManager,
    private val content: GPProDialogInfoContainer,
    private val pageHeight: Int
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return content.list.size
    }

    /**
     * FragmentPagerAdapter calls this only when its manager holds no fragment for the position
     * yet.
     */
    override fun getItem(position: Int): Fragment {
        val item = content.list[position]
        val bundle = Bundle()
        bundle.putString("text", "${item.title}\n${item.description}")
        bundle.putInt("height", pageHeight)
        val fragment = PageFragment()
        fragment.arguments = bundle
        return fragment
    }

    /**
     * Nested rather than inner, with a no-argument constructor, so the framework can instantiate
     * it again on restore.
     */
    class PageFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val page = TextView(requireContext())
            page.text = requireArguments().getString("text")
            page.gravity = Gravity.CENTER
            // minHeight makes every page at least as tall as the pager, even when its text is
            // short.
            page.minHeight = requireArguments().getInt("height")
            return page
        }
    }
}
