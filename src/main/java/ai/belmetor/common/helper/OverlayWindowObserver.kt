package ai.belmetor.common.helper

import ai.belmetor.library.instacapture.screenshot.FieldHelper
import ai.belmetor.library.instacapture.screenshot.RootViewInfo
import ai.belmetor.library.util.BelmetorSDKLogger
import android.app.Activity
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Resolves the window that overlays should be attached to and observes the focus changes of the
 * activity window.
 */
class OverlayWindowObserver {

    private var windowFocusListener: ViewTreeObserver.OnWindowFocusChangeListener? = null
    /**
     * Held weakly so the observer does not keep a destroyed activity's decor view alive.
     */
    private var hostViewRef: WeakReference<View>? = null

    /**
     * Resolves the [ViewGroup] that overlay views should be attached to for the given activity.
     *
     * If the activity hosts a full-screen dialog window, that window's root view is returned so
     * overlays are drawn above it. Otherwise it falls back to the activity's own window decor view.
     *
     * @param host The activity whose window should host the overlay views.
     * @return The [ViewGroup] to attach overlays to, or `null` if none can be resolved.
     */
    fun resolveHostView(host: Activity): ViewGroup? {
        val activityView = host.getActivityDecorView()

        return try {
            // Failures during the root view lookup fall back to the activity window instead of
            // leaving overlays without a host.
            findTopWindowRoot(host) ?: activityView
        } catch (e: Exception) {
            BelmetorSDKLogger.e(
                "BELMETOR-Core",
                "Couldn't resolve the top-most window, falling back to the activity window: ${e.message}",
                e
            )
            activityView
        }
    }

    /**
     * Checks whether the overlay view is attached to a window while the observed host view is the
     * activity's own window decor view.
     *
     * @param host The activity the overlays are supposed to be attached to.
     * @param view Any of the overlay views (e.g. the floating button or tab).
     * @return `true` if both hold, `false` otherwise or when nothing is observed.
     */
    fun isOverlayAttached(host: Activity, view: View): Boolean {
        return try {
            (hostViewRef?.get() ?: return false).let { hostView ->
                view.isAttachedToWindow && hostView === host.getActivityDecorView()
            }
        } catch (e: Exception) {
            BelmetorSDKLogger.e(
                "BELMETOR-Core",
                "Couldn't resolve the overlay host window: ${e.message}",
                e
            )
            false
        }
    }

    /**
     * Observes the focus changes of the activity's window, replacing any previous observation of
     * another window.
     *
     * @param host The activity whose window focus changes should be observed.
     * @param onWindowsChanged Invoked whenever the window focus of the host activity changes.
     */
    fun observeWindowChanges(host: Activity, onWindowsChanged: Runnable) {
        try {
            val activityDecorView = host.getActivityDecorView() ?: return
            // The same decor view is already observed, so registering again would add a duplicate
            // listener.
            if (hostViewRef?.get() === activityDecorView) return

            // Removes the listener from any previously observed window before attaching to the new
            // one.
            stopObserving()
            val windowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener {
                // Exceptions from the callback are logged rather than thrown back into the focus
                // dispatch.
                runSafely(onWindowsChanged)
            }
            activityDecorView.viewTreeObserver.addOnWindowFocusChangeListener(windowFocusListener)
            this.windowFocusListener = windowFocusListener
            this.hostViewRef = WeakReference(activityDecorView)
        } catch (e: Exception) {
            BelmetorSDKLogger.e(
                "BELMETOR-Core",
                "Couldn't observe window changes, overlays stay in the activity window: ${e.message}",
                e
            )
        }
    }

    /**
     * Stops observing the window focus changes started in [observeWindowChanges], if any.
     */
    fun stopObserving() {
        val windowFocusListener = windowFocusListener
        val hostView = hostViewRef?.get()
        // Fields are cleared before removal, so the observer is reset even if the removal below
        // throws.
        this.windowFocusListener = null
        this.hostViewRef = null

        // When the host view has already been collected, the listener cannot be removed and is
        // only dropped.
        if (windowFocusListener != null && hostView != null) {
            try {
                hostView.viewTreeObserver.removeOnWindowFocusChangeListener(windowFocusListener)
            } catch (e: Exception) {
                BelmetorSDKLogger.d("BELMETOR-Core", "Window observer already released: ${e.message}")
            }
        }
    }

    /**
     * Invokes the [runnable], logging any exception instead of throwing it.
     */
    private fun runSafely(runnable: Runnable) {
        try {
            runnable.run()
        } catch (e: Exception) {
            BelmetorSDKLogger.e(
                "BELMETOR-Core",
                "Couldn't re-host the overlay after a window change: ${e.message}",
                e
            )
        }
    }

    /**
     * Returns the activity's window decor view, or `null` if it's missing or can't be accessed.
     */
    private fun Activity.getActivityDecorView(): ViewGroup? =
        try {
            window?.decorView as? ViewGroup
        } catch (e: Exception) {
            BelmetorSDKLogger.e(
                "BELMETOR-Core",
                "Couldn't access the activity window: ${e.message}",
                e
            )
            null
        }

    /**
     * Resolves the top-most full-screen dialog window root of the given activity, or `null` if
     * there is none above the activity's own window.
     */
    private fun findTopWindowRoot(activity: Activity): ViewGroup? {
        // Without the activity's window token no dialog can be matched to it, so the caller falls
        // back to the decor view.
        val hostToken = activity.window?.attributes?.token ?: return null

        // Walks the root views from last to first and returns the first full-screen dialog found
        // before a base application window.
        return FieldHelper.getRootViews(activity, null).asReversed().firstNotNullOfOrNull {
            val rootViewInfo = it as? RootViewInfo ?: return@firstNotNullOfOrNull null
            val layoutParams = rootViewInfo.layoutParams ?: return@firstNotNullOfOrNull null
            // Reaching an application base window means no dialog window lies above it.
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return null
            rootViewInfo.takeIf { matchesDialogWindow(it, layoutParams, hostToken) }?.view as? ViewGroup
        }
    }

    /**
     * Whether the given window is a full-screen dialog window sharing the activity's [hostToken].
     */
    private fun matchesDialogWindow(
        rootViewInfo: RootViewInfo,
        layoutParams: WindowManager.LayoutParams,
        hostToken: IBinder
    ): Boolean = rootViewInfo.isDialog() &&
        layoutParams.token == hostToken &&
        layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT &&
        layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT
}
