/*
 * Base for dialog fragments whose layout the subclass picks: onCreateView inflates getLayoutRes
 * into rootView, then onViewCreated calls initViews, so subclasses can read rootView from
 * initViews onward.
 */
package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

abstract class BaseDialogFragment : DialogFragment() {

    /**
     * Assigned in onCreateView; reading it before the view exists throws, as with any unset
     * lateinit.
     */
    lateinit var rootView: View
    val baseActivity: FragmentActivity
        get() = requireActivity()

    abstract fun getLayoutRes(): Int

    abstract fun getThemeRes(): Int

    abstract fun createRequestId(): String

    protected abstract fun initViews()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        rootView = inflater.inflate(getLayoutRes(), container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }
}
