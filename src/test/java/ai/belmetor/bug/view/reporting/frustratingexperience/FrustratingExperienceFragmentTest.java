/*
 * Checks FrustratingExperienceFragment hosted in a bare activity. It verifies the header, message,
 * hint, hidden optional field and button descriptions. Send must hand the typed message to the
 * host through the fragment result API under ReportingPresenter.REPORT_REQUEST_KEY and then remove
 * the screen. A blank message shows an error and keeps the screen, and close removes it without a
 * result. setUp registers the result listener before any fragment opens. Each test calls idle
 * after a click so that queued results and removals have run before it asserts.
 */
package ai.belmetor.bug.view.reporting.frustratingexperience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.belmetor.bug.R;
import ai.belmetor.bug.view.reporting.ReportingPresenter;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrustratingExperienceFragmentTest {

    /**
     * Gets one entry per delivered result, read from the "bug_message" key; it stays empty if
     * nothing is sent.
     */
    private final List<String> reports = new ArrayList<>();
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The activity is the listener's lifecycle owner, so delivery happens while it is started;
        // it is fully set up before any fragment is added.
        activity.getSupportFragmentManager().setFragmentResultListener(ReportingPresenter.REPORT_REQUEST_KEY, activity,
                (key, result) -> reports.add(result.getString("bug_message")));
    }

    @Test
    public void screenShowsTheMessageAndSendsItToTheHost() {
        // newInstance seeds the message field with the given text, which the next assertions read
        // back.
        FrustratingExperienceFragment fragment = open("The list froze");
        View view = fragment.requireView();

        assertEquals(activity.getString(R.string.frustrating_experience_header), ((TextView) view.findViewById(R.id.tv_header)).getText().toString());
        EditText message = view.findViewById(R.id.et_message);
        assertEquals("The list froze", message.getText().toString());
        assertEquals(activity.getString(R.string.IBGFrustratingExperienceHint), message.getHint().toString());
        // The optional field is gone for this screen, leaving only the message box.
        assertEquals(View.GONE, view.findViewById(R.id.et_optional_field).getVisibility());
        assertEquals(activity.getString(R.string.ibg_core_ic_close_frustrating_experience_content_description), view.findViewById(R.id.btn_close).getContentDescription());
        assertEquals(activity.getString(R.string.ibg_frustrating_experience_send_content_description), view.findViewById(R.id.btn_send).getContentDescription());

        // The click followed by idle lets the posted result and the fragment removal finish before
        // the list and isAdded are checked.
        view.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals(List.of("The list froze"), reports);
        assertFalse(fragment.isAdded());
    }

    @Test
    public void blankMessageShowsAnErrorAndKeepsTheScreen() {
        // Opened with a null message, then filled with spaces only, which send must still count as
        // blank.
        FrustratingExperienceFragment fragment = open(null);
        View view = fragment.requireView();
        ((EditText) view.findViewById(R.id.et_message)).setText("  ");

        view.findViewById(R.id.btn_send).performClick();
        idle();
        // The error is set on the message field itself, the fragment stays added and no result
        // reaches the host.
        assertNotNull(((EditText) view.findViewById(R.id.et_message)).getError());
        assertTrue(fragment.isAdded());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void closeRemovesTheScreenWithoutAReport() {
        FrustratingExperienceFragment fragment = open("Unsent");
        fragment.requireView().findViewById(R.id.btn_close).performClick();
        idle();
        assertFalse(fragment.isAdded());
        // A lookup by the "report" tag returning null shows the fragment was removed from the
        // manager, not just hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("report"));
        assertTrue(reports.isEmpty());
    }

    /**
     * commitNow adds the fragment synchronously under the content view with tag "report", so
     * requireView works right after this returns.
     */
    private FrustratingExperienceFragment open(String initialMessage) {
        FrustratingExperienceFragment fragment = FrustratingExperienceFragment.newInstance(initialMessage);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "report").commitNow();
        return fragment;
    }

    /**
     * Runs every task queued on the main looper, which Robolectric otherwise holds until asked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
