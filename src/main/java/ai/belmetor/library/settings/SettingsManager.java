package ai.belmetor.library.settings;

/**
 * Holds the SDK's settings.
 */
public class SettingsManager {

    private static final SettingsManager INSTANCE = new SettingsManager();
    private static final int DEFAULT_PRIMARY_COLOR = 0xFF1D82DC;

    private volatile boolean processingForeground;

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    public int getPrimaryColor() {
        return DEFAULT_PRIMARY_COLOR;
    }

    /**
     * Whether the SDK is processing a foreground task, during which no capture button is shown.
     */
    public boolean isProcessingForeground() {
        return processingForeground;
    }
}
