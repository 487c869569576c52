package ai.belmetor.library.model;

/**
 * The colours an app gives the SDK's views.
 */
public class BelmetorTheme {

    private final int secondaryTextColor;

    public BelmetorTheme(int secondaryTextColor) {
        this.secondaryTextColor = secondaryTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }
}
