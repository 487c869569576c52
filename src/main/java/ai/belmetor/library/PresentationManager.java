package ai.belmetor.library;

/**
 * Holds whether the SDK's own flow is being presented over the app.
 */
public class PresentationManager {

    private static final PresentationManager INSTANCE = new PresentationManager();
    private volatile boolean inInstabugContext;

    public static PresentationManager getInstance() {
        return INSTANCE;
    }

    public void setInInstabugContext(boolean inInstabugContext) {
        this.inInstabugContext = inInstabugContext;
    }
}
