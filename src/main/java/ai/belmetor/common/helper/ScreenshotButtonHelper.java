package ai.belmetor.common.helper;

import ai.belmetor.bug.R;
import ai.belmetor.library.PresentationManager;
import ai.belmetor.library.core.CurrentFragmentLifeCycleEventBus;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.core.eventbus.ActivityLifecycleSubscriber;
import ai.belmetor.library.core.eventbus.DefaultActivityLifeCycleEventHandler;
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.internal.utils.memory.IBGLowMemroyWarning;
import ai.belmetor.library.invocation.InvocationManagerContract;
import ai.belmetor.library.screenshot.ScreenshotCaptor;
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest;
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequestArgs;
import ai.belmetor.library.settings.SettingsManager;
import ai.belmetor.library.tracking.FragmentLifeCycleEvent;
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;
import ai.belmetor.library.util.BitmapUtils;
import ai.belmetor.library.util.Colorizer;
import ai.belmetor.library.util.LocaleUtils;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.ScreenUtility;
import ai.belmetor.library.view.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

/**
 * A lifecycle-aware controller that owns a single floating
 * "take-extra-screenshot" button rendered over the host application UI.
 */
public class ScreenshotButtonHelper implements DefaultActivityLifeCycleEventHandler {

    /**
     * Callback channel used to report the outcome of a screenshot capture attempt.
     */
    public interface CaptureCallback {
        /**
         * Receives the saved screenshot URI for downstream processing.
         *
         * @param uri URI pointing at the saved screenshot file
         */
        void onSuccess(Uri uri);

        /**
         * Signalled when the screenshot capture fails.
         *
         * @param throwable reported failure cause
         */
        void onFailure(Throwable throwable);
    }

    /**
     * Helper responsible for resolving the host view and observing window changes.
     */
    private final OverlayWindowObserver host;

    /**
     * Tracks whether the button is currently mounted inside the view hierarchy.
     */
    public boolean buttonAttached = false;

    /**
     * Weak pointer to the live button instance, if still mounted.
     */
    public WeakReference<ImageButton> buttonRef;

    /**
     * Lifecycle subscriber hooking into the shared activity lifecycle dispatcher.
     */
    public ActivityLifecycleSubscriber lifecycleSubscriber;

    /**
     * User supplied callback notified once the capture flow finishes.
     */
    public CaptureCallback callback;

    /**
     * Subscription tracking top-level fragment transitions (primarily bottom sheets).
     */
    public Disposable fragmentSubscription;

    /**
     * Creates a helper with a default {@link OverlayWindowObserver}.
     */
    public ScreenshotButtonHelper() {
        this(new OverlayWindowObserver());
    }

    /**
     * Creates a helper using the supplied window observer.
     *
     * @param host observer used to resolve and watch the host view
     */
    public ScreenshotButtonHelper(final OverlayWindowObserver host) {
        this.host = host;
    }

    /**
     * Attach the {@link ImageButton} to the visible views to let users take extra screenshots
     * from the custom callback
     *
     * @param activity {@link Activity} used to overlay the button
     */
    private void showOnActivity(@NonNull final Activity activity) {
        show(activity, null);
    }

    /**
     * Starts the screenshot button presentation and starts handling incoming events
     *
     * @param callback Is used to forward the screenshot capture flow to the customer
     */
    public void start(final CaptureCallback callback) {
        // The callback is stored before subscribing, and the click handler reads this field when
        // clicked rather than when created. SDK invocation stays off, and the presentation context
        // stays set, until stop().
        this.callback = callback;
        subscribeLifecycle();
        subscribeFragmentEvents();
        final InvocationManagerContract invocationManagerContract = CoreServiceLocator
                .getInvocationManagerContract();
        if (invocationManagerContract != null) {
            invocationManagerContract.switchOffInvocation();
        }
        PresentationManager.getInstance().setInInstabugContext(true);
    }

    /**
     * Removes the {@link ImageButton} if exist, and stops listening to any lifecycle events
     */
    public void stop() {
        // The button is disarmed here and taken off its parent on the UI thread, so a later
        // start() can show a new one.
        if (buttonRef != null) {
            final ImageButton button = buttonRef.get();
            if (button != null) {
                button.setOnClickListener(null);
                runOnUiThreadSafely(() -> {
                    if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
                });
            }
        }
        callback = null;

        buttonRef = null;
        buttonAttached = false;
        // Skipped when there is no current activity, since runOnUiThreadSafely drops the runnable
        // then.
        runOnUiThreadSafely(host::stopObserving);
        if (lifecycleSubscriber != null) {
            lifecycleSubscriber.unsubscribe();
            lifecycleSubscriber = null;
        }
        if (fragmentSubscription != null) {
            fragmentSubscription.dispose();
            fragmentSubscription = null;
        }
        // Undoes the two flags set by start().
        PresentationManager.getInstance().setInInstabugContext(false);
        final InvocationManagerContract invocationManagerContract = CoreServiceLocator
                .getInvocationManagerContract();
        if (invocationManagerContract != null) {
            invocationManagerContract.switchOnInvocation();
        }
    }

    /**
     * Builds the button and host views and mounts everything inside the supplied activity.
     *
     * @param activity host activity responsible for rendering the overlay
     * @param window   optional dialog window that should host the overlay
     */
    public void show(final Activity activity, final Window window) {
        // buttonAttached prevents a second button being added. Nothing is shown while
        // isProcessingForeground() is true.
        if (!buttonAttached && !SettingsManager.getInstance().isProcessingForeground()) {
            final ImageButton button = createButton(activity);
            ViewCompat.setElevation(button, ViewUtils.convertDpToPx(activity.getApplicationContext(), 5));

            ViewGroup hostView;
            //if Dialog fragment use dialog fragment window
            if (window != null) {
                hostView = (ViewGroup) window.getDecorView();
            } else {
                hostView = host.resolveHostView(activity);
            }
            if (hostView == null) {
                BelmetorSDKLogger.e("BELMETOR-Core", "Couldn't resolve a window to host the capture button");
                return;
            }
            // Adding at index getChildCount() makes the button the last child, so it draws above
            // the host's existing views.
            hostView.addView(button, hostView.getChildCount(), buildLayoutParams(activity));
            buttonAttached = true;
            button.setOnClickListener(v -> {
                host.stopObserving();// stop observing to prevent recreation of the button when it’s removed during capturing.
                // Removed before the capture is requested, so the capture starts without the
                // button in the hierarchy. It is not re-added here: that waits for the next
                // resume, fragment event or reattach.
                removeButton();
                captureScreenshot(activity, callback);

            });
            buttonRef = new WeakReference<>(button);
            // Window changes move the button back onto the activity's host view. A click stops
            // this observation before removing the button.
            host.observeWindowChanges(activity, () -> reattach(null));
        }
    }

    /**
     * Creates a {@link ImageButton} and sets icon, back ground drawable and accessibility text
     *
     * @param activity activity used to create the button and load its drawables
     * @return {@link ImageButton}
     */
    @VisibleForTesting
    public ImageButton createButton(Activity activity) {
        ImageButton button = new ImageButton(activity);
        button.setId(R.id.instabug_extra_screenshot_button);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(
                LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(button.getContext()), R.string.ibg_extra_screenshot_button_content_description, button.getContext()));

        Drawable background = ContextCompat.getDrawable(activity, R.drawable.ibg_core_bg_white_oval);
        Drawable icon = AppCompatResources.getDrawable(activity, R.drawable.ibg_core_ic_screenshot);

        if (background != null) button.setBackgroundDrawable(Colorizer.getPrimaryColorTintedDrawable(background));
        if (icon != null) button.setImageDrawable(icon);
        return button;
    }

    /**
     * Initiates a capture request for the current host window and forwards the flow outcome
     * to the supplied {@link CaptureCallback}.
     *
     * @param activity host activity whose content should be captured
     * @param callback interceptor used to surface the captured URI back to the caller
     */
    @VisibleForTesting
    public void captureScreenshot(final Activity activity, final CaptureCallback callback) {
        ScreenshotCaptor screenshotCaptor = CoreServiceLocator.getScreenshotCaptor();
        // The capture result goes to the internal callback below. It saves on success and reports
        // failures to the caller.
        ScreenshotRequestArgs requestArgs = new ScreenshotRequestArgs(1, activity, createCapturingCallback(callback, activity));
        screenshotCaptor.capture(ScreenshotRequest.createScreenshotRequest(requestArgs));
    }

    public ScreenshotCaptor.CapturingCallback createCapturingCallback(final CaptureCallback callback, final Activity activity) {
        return new ScreenshotCaptor.CapturingCallback() {
            @Override
            public void onCapturingSuccess(final Bitmap originalScreenshot) {
                saveScreenshot(originalScreenshot, callback);
            }

            @Override
            public void onCapturingFailure(final Throwable throwable) {
                // On failure the caller is told, the button is removed, and a toast appears only
                // for low-memory failures.
                if (callback != null) {
                    callback.onFailure(throwable);
                }

                runOnUiThreadSafely(ScreenshotButtonHelper.this::removeButton);

                showLowMemoryToast(throwable, activity);

                BelmetorSDKLogger.e("BELMETOR-Core", "Error while capturing screenshot: " + throwable.getMessage());
            }
        };
    }

    private FrameLayout.LayoutParams buildLayoutParams(final Activity activity) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The margins are in pixels. On API 21+ with a navigation bar, the bottom inset is added
        // to the 20 px margin.
        layoutParams.setMargins(0, 0, 0, 20);
        // Add bottom margin equals navigation bar height
        if (ScreenUtility.hasNavBar(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutParams.bottomMargin += ScreenUtility.getBottomInsets(activity);
        }
        return layoutParams;
    }

    private void showLowMemoryToast(final Throwable throwable, final Activity activity) {
        if (throwable instanceof IBGLowMemroyWarning) {
            String errorMsg = LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(activity), R.string.instabug_str_capturing_screenshot_error, activity);
            runOnUiThreadSafely(() -> Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show());
        }
    }

    public void saveScreenshot(Bitmap originalScreenshot, final CaptureCallback callback) {
        // Saving uses whichever activity is current when the capture completes. With none, or when
        // saving fails, the callback is told of the failure.
        Activity currentActivity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            BitmapUtils.saveBitmap(originalScreenshot, currentActivity, new BitmapUtils.OnSaveBitmapCallback() {

                @Override
                public void onSuccess(@NonNull final Uri uri) {
                    BelmetorSDKLogger.v("BELMETOR-Core", "Saving screenshot file to: " + uri.toString());
                    if (callback != null) {
                        callback.onSuccess(uri);
                    }
                }

                @Override
                public void onError(final Throwable throwable) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Error while saving screenshot: " + throwable.getMessage());
                    if (callback != null) {
                        callback.onFailure(throwable);
                    }
                }
            });
        } else if (callback != null) {
            callback.onFailure(new IllegalStateException("No activity to save the screenshot with"));
        }
    }

    private void subscribeLifecycle() {
        // The subscriber is reused across start() calls but subscribed again each time.
        if (lifecycleSubscriber == null) {
            lifecycleSubscriber = CoreServiceLocator.createActivityLifecycleSubscriber(this);
        }
        lifecycleSubscriber.subscribe();
    }

    private void subscribeFragmentEvents() {
        // Makes repeated start() calls keep a single fragment subscription.
        if (fragmentSubscription != null) {
            return;
        }

        fragmentSubscription = CurrentFragmentLifeCycleEventBus.getInstance().subscribe(event -> {
            // On RESUMED the button may move into a bottom sheet's dialog. On DETACHED it returns
            // to the activity's host view.
            if (event == FragmentLifeCycleEvent.RESUMED) {
                attachToBottomSheet();
            } else if (event == FragmentLifeCycleEvent.DETACHED) {
                reattach(null);
            }
        });
    }

    /*
    check if the new attached fragment is a bottom sheet and attach the capture button to it
     */
    private void attachToBottomSheet() {
        Object currentFragment = InstabugCore.getLastSeenView();

        // Other fragment types leave the button where it is.
        if (!(currentFragment instanceof BottomSheetDialogFragment))
            return;

        BottomSheetDialogFragment bottomSheetDialogFragment = (BottomSheetDialogFragment) currentFragment;
        Dialog dialog = bottomSheetDialogFragment.getDialog();
        // Skips dialogs that are missing or whose fragment is leaving. Otherwise the button could
        // be mounted on a window about to disappear.
        if (dialog == null || !bottomSheetDialogFragment.isResumed() ||
                bottomSheetDialogFragment.isRemoving() || bottomSheetDialogFragment.isDetached())
            return;

        final Window window = bottomSheetDialogFragment.getDialog().getWindow();
        runOnUiThreadSafely(() -> reattach(window));
    }

    /**
     * Every time the Activity resumes, the {@link ImageButton} is created and attached
     * if it is not attached yet
     */
    @Override
    public void handleActivityResumed() {
        // show() does nothing if the button is already attached, so repeated resumes do not
        // duplicate it.
        final Activity activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity();
        if (activity == null) {
            BelmetorSDKLogger.v("BELMETOR-Core", "Couldn't handle resume event current activity equal null");
            return;
        }
        runOnUiThreadSafely(() -> showOnActivity(activity));
    }

    /**
     * Removes the {@link ImageButton} while the Activity pauses
     */
    @Override
    public void handleActivityPaused() {
        // Observation also stops, so window changes in a paused activity cannot re-add the button.
        runOnUiThreadSafely(() -> {
            removeButton();
            host.stopObserving();
        });
    }

    /**
     * Removes the {@link ImageButton} and cleans internal resources
     */
    public void hide() {
        runOnUiThreadSafely(this::removeButton);
        stop();
    }

    /**
     * Called whenever some views such as Fragment Dialog is created or resumed to make sure the
     * {@link ImageButton} is always reattached to the top of the view hierarchy
     *
     * @param window dialog window that should receive the button
     */
    public void reattach(@Nullable final Window window) {
        // The button is removed first because show() does nothing while buttonAttached is true.
        // This order re-adds it as the topmost child of the new host.
        runOnUiThreadSafely(() -> {
            final Activity activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            removeButton();
            show(activity, window);
        });
    }

    /**
     * Removes the attached {@link ImageButton} and clears the cached reference
     */
    public void removeButton() {
        // State is cleared only when the button is still alive, attached and parented by a
        // ViewGroup. Otherwise buttonAttached and buttonRef keep their values.
        if (buttonRef != null) {
            final ImageButton button = buttonRef.get();
            if (button != null && buttonAttached && button.getParent() instanceof ViewGroup) {
                final ViewGroup parent = (ViewGroup) button.getParent();
                button.setOnClickListener(null);
                parent.removeView(button);
                buttonAttached = false;
                buttonRef = null;
            }
        }
    }

    /**
     * Ensures the supplied runnable is always executed on the UI thread of the current host
     * activity. If the tracking delegate cannot resolve an activity reference, the call is
     * skipped to avoid invoking UI APIs from background threads.
     */
    private void runOnUiThreadSafely(final Runnable runnable) {
        Activity currentActivity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        // runOnUiThread runs inline when already on the UI thread and posts otherwise. Exceptions
        // are logged rather than thrown into the host app.
        currentActivity.runOnUiThread(() -> {
            try {
                runnable.run();
            } catch (final Exception e) {
                BelmetorSDKLogger.e("BELMETOR-Core", "Couldn't update the extra screenshot capture button: " + e.getMessage(), e);
            }
        });
    }
}
