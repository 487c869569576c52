/*
 * Builds the frustrating-experience variant of the reporting screen: it takes its presenter from
 * the service locator, reuses the base fragment's setup but hides the optional field, and supplies
 * its own hint, header and accessibility strings, with a factory that can preseed a message.
 */
package ai.belmetor.bug.view.reporting.frustratingexperience

import ai.belmetor.bug.R
import ai.belmetor.bug.di.ServiceLocator
import ai.belmetor.bug.view.reporting.BaseReportingFragment
import ai.belmetor.bug.view.reporting.ReportingPresenter
import android.os.Bundle
import android.view.View

class FrustratingExperienceFragment : BaseReportingFragment() {

    override fun createPresenter(): ReportingPresenter =
        ServiceLocator.getReportingPresenter(this)

    override fun initViews(view: View, bundle: Bundle?) {
        super.initViews(view, bundle)
        // Running super.initViews first comes before this line; the !! throws if optionalFieldView
        // is still null here.
        optionalFieldView!!.visibility = View.GONE
    }

    override fun getHint(): String =
        getLocalizedString(R.string.IBGFrustratingExperienceHint)

    override fun getHeader(): String =
        getLocalizedString(R.string.frustrating_experience_header)

    /**
     * Returns a string resource id rather than resolved text, unlike getHint and getHeader.
     */
    override fun getCloseButtonDescription(): Int =
        R.string.ibg_core_ic_close_frustrating_experience_content_description

    override fun getSendButtonDescription(): Int =
        R.string.ibg_frustrating_experience_send_content_description

    companion object {
        @JvmStatic
        fun newInstance(initialMessage: String?): FrustratingExperienceFragment {
            val fragment = FrustratingExperienceFragment()
            // Arguments are only attached when an initial message is given
            if (initialMessage != null) {
                val bundle = Bundle()
                // Whatever reads these arguments must use this same key.
                bundle.putString("bug_message", initialMessage)
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
