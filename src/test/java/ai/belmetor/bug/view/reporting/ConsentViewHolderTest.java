/*
 * Checks how ConsentViewHolder binds a ConsentItem onto an inflated ibg_consent_item row. It
 * covers the description text and its default, the required marker, the accessibility role and
 * label, and the theme colour. It also covers how taps flip the item's checked state and when the
 * mandatory-change callback runs. Each test inflates its own row and binds it through the holder.
 * The shared counter records how many times the callback passed to bind was invoked.
 */
package ai.belmetor.bug.view.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.belmetor.bug.R;
import ai.belmetor.bug.userConsent.ConsentItem;
import ai.belmetor.library.model.BelmetorTheme;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConsentViewHolderTest {

    /**
     * Built per test instance, since JUnit makes a new instance for each test method; it supplies
     * the context for inflation and for the expected strings.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * Incremented by the callbacks given to bind; they return kotlin.Unit.INSTANCE because bind
     * takes a Kotlin function returning Unit.
     */
    private final AtomicInteger mandatoryChanges = new AtomicInteger();

    @Test
    public void mandatoryRowWithoutDescriptionShowsTheDefaultAndReportsTaps() {
        // A null description with the mandatory flag set should fall back to the default
        // description string and show the required layout.
        ConsentItem item = new ConsentItem(null, true);
        View row = bind(item, new BelmetorTheme(Color.RED));

        assertEquals(activity.getString(R.string.ibg_consent_default_description), text(row, R.id.tv_checkbox));
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_required).getVisibility());
        // The root's content description is the shown text followed by ", required", so a screen
        // reader hears the mandatory mark along with the label.
        assertEquals(text(row, R.id.tv_checkbox) + ", required", row.findViewById(R.id.consent_root_layout).getContentDescription());
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.tv_checkbox)).getCurrentTextColor());

        // The tap goes to the root layout, not the checkbox; it must still check the item and call
        // the callback exactly once.
        row.findViewById(R.id.consent_root_layout).performClick();
        assertTrue(item.isChecked());
        assertEquals(1, mandatoryChanges.get());
        // The root reports CheckBox as its class and carries the checked state, so accessibility
        // services treat the whole row as one checkbox.
        AccessibilityNodeInfo info = row.findViewById(R.id.consent_root_layout).createAccessibilityNodeInfo();
        assertEquals(CheckBox.class.getName(), info.getClassName());
        assertTrue(info.isChecked());
    }

    @Test
    public void optionalRowHidesTheRequiredMarkAndTellsNoListener() {
        ConsentItem item = new ConsentItem("Share my logs", false);
        // A null theme is passed; the test only requires that binding still works without one.
        View row = bind(item, null);

        assertEquals("Share my logs", text(row, R.id.tv_checkbox));
        assertEquals(View.GONE, row.findViewById(R.id.layout_required).getVisibility());
        // Two taps on the checkbox turn the item on and then off again; the counter staying at 0
        // shows the callback is not used for non-mandatory items.
        row.findViewById(R.id.cb_consent).performClick();
        assertTrue(item.isChecked());
        row.findViewById(R.id.cb_consent).performClick();
        assertFalse(item.isChecked());
        assertEquals(0, mandatoryChanges.get());
    }

    @Test
    public void reboundHolderLeavesThePreviousItemAlone() {
        ConsentItem first = new ConsentItem(null, true);
        ConsentItem second = new ConsentItem(null, true);
        // The second item starts checked, so rebinding changes the checkbox state. The assertions
        // require that this change neither writes back into the first item nor counts as a tap
        // through the new callback.
        second.setChecked(true);
        View row = LayoutInflater.from(activity).inflate(R.layout.ibg_consent_item, null);
        ConsentViewHolder holder = new ConsentViewHolder(row);
        holder.bind(first, () -> kotlin.Unit.INSTANCE, null);
        holder.bind(second, () -> {
            mandatoryChanges.incrementAndGet();
            return kotlin.Unit.INSTANCE;
        }, null);

        assertFalse(first.isChecked());
        assertTrue(((CheckBox) row.findViewById(R.id.cb_consent)).isChecked());
        assertEquals(0, mandatoryChanges.get());
    }

    /**
     * Inflates a fresh row with no parent and binds it with a callback that counts invocations;
     * the row is returned so tests can look up its children.
     */
    private View bind(ConsentItem item, BelmetorTheme theme) {
        View row = LayoutInflater.from(activity).inflate(R.layout.ibg_consent_item, null);
        new ConsentViewHolder(row).bind(item, () -> {
            mandatoryChanges.incrementAndGet();
            return kotlin.Unit.INSTANCE;
        }, theme);
        return row;
    }

    /**
     * Casts the found view to TextView, so the id must belong to a TextView; the CharSequence is
     * turned into a String for equality checks.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
