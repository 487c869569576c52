package ai.belmetor.bug.invocation.invoker;

/**
 * A way for the user to invoke the SDK, such as the floating button.
 */
public interface Invoker {

    void show();

    void hide();

    boolean isShowing();

    void onReady(Void aVoid);
}
