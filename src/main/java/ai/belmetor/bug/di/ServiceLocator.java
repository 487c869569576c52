/*
 * Builds a new reporting presenter bound to the given fragment on every call.
 */
package ai.belmetor.bug.di;

import ai.belmetor.bug.view.reporting.BaseReportingFragment;
import ai.belmetor.bug.view.reporting.ReportingPresenter;

public class ServiceLocator {

    public static ReportingPresenter getReportingPresenter(BaseReportingFragment fragment) {
        return new ReportingPresenter(fragment);
    }
}
