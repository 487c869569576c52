/*
 * Builds a report-writing screen from one layout and routes its two buttons to a presenter that
 * the subclass supplies, along with the header, hint and button descriptions. onViewCreated
 * creates the presenter first and then fills the views, so the presenter exists before any button
 * can be clicked. The send button passes the typed text to the presenter, which may call back
 * showEmptyMessageError. Every text that is not given as a plain string goes through
 * getLocalizedString so it reads in the SDK's locale.
 */
package ai.belmetor.bug.view.reporting;

import ai.belmetor.bug.R;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.util.LocaleUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

/**
 * A screen on which the user writes a report: a header, the message, an optional field, and close
 * and send buttons. Subclasses give the texts and the presenter.
 */
public abstract class BaseReportingFragment extends Fragment {

    @Nullable
    protected EditText optionalFieldView;
    private EditText messageView;
    private ReportingPresenter presenter;

    protected abstract ReportingPresenter createPresenter();

    protected abstract String getHint();

    protected abstract String getHeader();

    @StringRes
    protected abstract int getCloseButtonDescription();

    @StringRes
    protected abstract int getSendButtonDescription();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ibg_reporting_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Created before initViews because the click listeners set there call into this field.
        presenter = createPresenter();
        initViews(view, savedInstanceState);
    }

    protected void initViews(View view, @Nullable Bundle bundle) {
        ((TextView) view.findViewById(R.id.tv_header)).setText(getHeader());
        messageView = view.findViewById(R.id.et_message);
        messageView.setHint(getHint());
        if (getArguments() != null) {
            // A message passed in the arguments under "bug_message" prefills the field; the
            // presenter uses the same key for a sent report.
            messageView.setText(getArguments().getString("bug_message"));
        }
        // findViewById returns null when the layout has no view with this id, which is why
        // subclasses see this field as nullable.
        optionalFieldView = view.findViewById(R.id.et_optional_field);
        View closeButton = view.findViewById(R.id.btn_close);
        closeButton.setContentDescription(getLocalizedString(getCloseButtonDescription()));
        closeButton.setOnClickListener(v -> presenter.onCloseClicked());
        View sendButton = view.findViewById(R.id.btn_send);
        sendButton.setContentDescription(getLocalizedString(getSendButtonDescription()));
        // The text is read at click time, so the presenter gets what the user typed last; the
        // presenter decides whether a blank message is refused.
        sendButton.setOnClickListener(v -> presenter.onSendClicked(messageView.getText().toString()));
    }

    void showEmptyMessageError() {
        // Called by the presenter for a message that is empty after trimming; the error shows on
        // the message field itself.
        messageView.setError(getLocalizedString(R.string.ibg_report_empty_message_error));
    }

    protected String getLocalizedString(@StringRes int resourceId) {
        // Resolves the string through a context set to the SDK's locale, which InstabugCore takes
        // from this same context; requireContext throws if the fragment is not attached.
        return LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(requireContext()), resourceId, requireContext());
    }
}
