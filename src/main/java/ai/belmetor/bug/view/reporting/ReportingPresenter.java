package ai.belmetor.bug.view.reporting;

import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.invocation.InvocationManagerContract;

import android.os.Bundle;

/**
 * Sends or drops the report written on a reporting screen. A sent report reaches the screen's host
 * as a fragment result under {@link #REPORT_REQUEST_KEY}, with the message under "bug_message".
 */
public class ReportingPresenter {

    public static final String REPORT_REQUEST_KEY = "bug_report";

    private final BaseReportingFragment view;

    public ReportingPresenter(BaseReportingFragment view) {
        this.view = view;
    }

    void onSendClicked(String message) {
        if (message.trim().isEmpty()) {
            view.showEmptyMessageError();
            return;
        }
        Bundle report = new Bundle();
        report.putString("bug_message", message);
        view.getParentFragmentManager().setFragmentResult(REPORT_REQUEST_KEY, report);
        onCloseClicked();
    }

    void onCloseClicked() {
        view.getParentFragmentManager().beginTransaction().remove(view).commit();
        InvocationManagerContract invocationManager = CoreServiceLocator.getInvocationManagerContract();
        if (invocationManager != null) {
            invocationManager.switchOnInvocation();
        }
    }
}
