package ai.belmetor.bug.userConsent;

import androidx.annotation.Nullable;

/**
 * A consent the user is asked for; a mandatory one must be checked before a report is sent.
 */
public class ConsentItem {

    @Nullable
    private final String description;
    private final boolean mandatory;
    private boolean checked;

    public ConsentItem(@Nullable String description, boolean mandatory) {
        this.description = description;
        this.mandatory = mandatory;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Nullable
    public String getDescription() {
        return description;
    }
}
