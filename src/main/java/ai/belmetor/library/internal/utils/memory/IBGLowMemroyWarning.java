package ai.belmetor.library.internal.utils.memory;

/**
 * Reports that memory can't hold what the SDK was about to allocate.
 */
public class IBGLowMemroyWarning extends Exception {

    public IBGLowMemroyWarning(String message, Throwable cause) {
        super(message, cause);
    }
}
