package ai.belmetor.library;

/**
 * Marks the SDK's own activities; no floating button is shown over them.
 */
public interface _InstabugActivity {
}
