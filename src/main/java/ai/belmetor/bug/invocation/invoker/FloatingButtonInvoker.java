/*
 * Shows a draggable round button over the current activity that runs the invocation callback when
 * tapped. show() and hide() post attachButton and removeButton to the main thread. attachButton
 * builds a FabContainer holding a FloatingButton, adds it to a host view found by the
 * OverlayWindowObserver, and asks that observer to call show() again on window changes. The outer
 * fields posX, posY, the screen sizes and layoutParams are shared with the inner FloatingButton,
 * whose touch handling and EdgeAnimator move the button by rewriting those margins. Weak
 * references to the container and button feed isShowing() and getBounds().
 */
package ai.belmetor.bug.invocation.invoker;

import ai.belmetor.bug.R;
import ai.belmetor.bug.invocation.InvocationCallback;
import ai.belmetor.bug.invocation.InvocationManager;
import ai.belmetor.common.helper.OverlayWindowObserver;
import ai.belmetor.library._InstabugActivity;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.invocation.util.BelmetorFloatingButtonEdge;
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;
import ai.belmetor.library.util.LocaleUtils;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.threading.PoolProvider;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class FloatingButtonInvoker implements Invoker, View.OnClickListener {

    /**
     * Horizontal position in pixels, written into the button's left margin by moveTo and read by
     * snapToEdge to choose an edge.
     */
    int posX;
    // distance of the view from the TopEdge
    int posY = 0;
    /**
     * Display metric sizes from the last attach; the next attach uses them as the old size when
     * rescaling a known position.
     */
    private int screenWidth;
    private int screenHeight = 0;
    // device screen physical size
    int realWidth = 0;
    /**
     * Stays 0 below API 17, where getRealMetrics is not called, so the landscape right-margin
     * adjustment in moveTo never applies there.
     */
    int realHeight = 0;
    int orientation = Configuration.ORIENTATION_UNDEFINED;
    float density;
    /**
     * Shared with FloatingButton.setLayoutParams, which keeps this field pointing at the button's
     * current params, so moveTo edits the same object the view uses.
     */
    FrameLayout.LayoutParams layoutParams;
    /**
     * Weak references, so once the views are collected get() returns null and isShowing and
     * getBounds report nothing shown.
     */
    private WeakReference<FabContainer> containerRef;
    private WeakReference<FloatingButton> buttonRef;
    private InvocationCallback invocation;
    private int buttonSize;
    private final OverlayWindowObserver helper;

    public FloatingButtonInvoker(InvocationCallback invocation) {
        this(invocation, new OverlayWindowObserver());
    }

    public FloatingButtonInvoker(InvocationCallback invocation, OverlayWindowObserver helper) {
        this.invocation = invocation;
        this.helper = helper;
    }

    /**
     * Runs on the main thread. It reports true only if the container still exists, a current
     * activity exists, and the observer says the container is attached to that activity.
     */
    private Callable<Boolean> createVisibilityCheck() {
        return () -> {
            WeakReference<FabContainer> container = containerRef;
            if (container == null) {
                return false;
            }
            FabContainer viewGroup = container.get();
            Activity activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity();
            return viewGroup != null && activity != null && helper.isOverlayAttached(activity, viewGroup);
        };
    }

    private void attachButton(Activity activity) {
        // Detaches any earlier container first, so repeated show() calls leave at most one button
        // attached.
        removeButton();

        FabContainer container = new FabContainer(activity);
        orientation = activity.getResources().getConfiguration().orientation;

        container.setId(R.id.instabug_fab_container);
        density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        int oldWidth = screenWidth;
        int oldHeight = screenHeight;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // getRealMetrics counts the full physical display, so realWidth can exceed screenWidth
        // when part of the screen is not in the app's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            realHeight = metrics.heightPixels;
            realWidth = metrics.widthPixels;
        }
        // 56 dp in pixels; at density 2.625 this is (int) 147.0 = 147.
        buttonSize = (int) (56 * density);
        FloatingButton view = new FloatingButton(activity);
        ShapeDrawable cir = new ShapeDrawable(new OvalShape());
        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        shape.getPaint().setColor(InstabugCore.getPrimaryColor());
        cir.getPaint().setColor(InstabugCore.getPrimaryColor());
        // Two ovals in the primary colour; the top layer is inset 2 px on every side.
        Drawable[] layers = {shape, cir};
        LayerDrawable drawable = new LayerDrawable(layers);
        drawable.setLayerInset(0, 0, 0, 0, 0);
        drawable.setLayerInset(1, 2, 2, 2, 2);
        view.setBackgroundDrawable(drawable);
        Drawable icon = activity.getResources().getDrawable(R.drawable.ibg_core_ic_floating_btn);
        assert icon != null;
        view.setImageDrawable(icon);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setContentDescription(localizedString(activity, R.string.floating_button_invoker_content_description));
        // Checks if we are setting the layoutParam for the first time
        if (layoutParams == null) {
            if (InvocationManager.getInstance().getInvocationSettings().getFloatingButtonConfig().edge == BelmetorFloatingButtonEdge.LEFT) {
                layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.LEFT);
                view.setLayoutParams(layoutParams);
                view.moveTo(-10, InvocationManager.getInstance().getInvocationSettings().getFloatingButtonConfig().slideDuration);
            } else {
                layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.RIGHT);
                view.setLayoutParams(layoutParams);
                view.moveTo(screenWidth + 10, InvocationManager.getInstance().getInvocationSettings().getFloatingButtonConfig().slideDuration);
            }
        } else {
            // Fab was shown before: rescale its position to the current screen size
            float scaledX = (float) (posX * screenWidth) / oldWidth;
            float scaledY = (float) (posY * screenHeight) / oldHeight;
            posX = Math.round(scaledX);
            posY = Math.round(scaledY);

            layoutParams.leftMargin = posX;
            layoutParams.rightMargin = screenWidth - posX;
            layoutParams.topMargin = posY;
            layoutParams.bottomMargin = screenHeight - posY;
            view.setLayoutParams(layoutParams);
            view.snapToEdge();
        }
        view.setOnClickListener(this);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        container.addView(view);
        ViewGroup hostView = helper.resolveHostView(activity);
        // With no host the method returns after removeButton, so there is no attached container
        // and no window observer until the next show().
        if (hostView == null) {
            BelmetorSDKLogger.e("BELMETOR-Core", "Couldn't resolve a window to host the floating button");
            return;
        }
        hostView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        containerRef = new WeakReference<>(container);
        buttonRef = new WeakReference<>(view);
        // Each observed window change calls show(), which rebuilds the button on the current
        // activity.
        helper.observeWindowChanges(activity, this::show);
    }

    private String localizedString(Context context, int res) {
        return LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), res, context);
    }

    final void removeButton() {
        // Observation stops before anything else, so no show() is triggered from a button that is
        // being removed.
        helper.stopObserving();
        WeakReference<FabContainer> oldView = containerRef;
        if (oldView == null) {
            return;
        }
        FabContainer oldContainer = oldView.get();
        // If the weak reference was already cleared, both references are left as they are and the
        // method returns.
        if (oldContainer == null) {
            return;
        }
        oldContainer.removeAllViews();
        buttonRef = null;
        // containerRef is cleared only when the container had a ViewGroup parent to be removed
        // from.
        if (oldContainer.getParent() != null && oldContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) oldContainer.getParent()).removeView(oldContainer);
            containerRef = null;
        }
    }

    @Override
    public void show() {
        // No button on the SDK's own _InstabugActivity, on activities whose class name contains
        // PlayCoreDialogWrapperActivity, or when there is no current activity.
        Activity currentActivity = BelmetorInternalTrackingDelegate.getInstance().getCurrentRealActivity();
        if (currentActivity == null ||
                currentActivity instanceof _InstabugActivity ||
                currentActivity.getClass().getName().contains("PlayCoreDialogWrapperActivity")) {
            return;
        }
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception while building or attaching is logged instead of thrown on the
                    // main thread.
                    attachButton(currentActivity);
                } catch (Exception e) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Couldn't show the floating button: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void onReady(Void aVoid) {
    }

    @Override
    public void hide() {
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {
                try {
                    removeButton();
                } catch (Exception e) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Couldn't hide the floating button: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public boolean isShowing() {
        try {
            // The check touches views, so it must run on the main looper. When already on it, the
            // check is called directly and the thread does not block waiting on work that only it
            // could run.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return createVisibilityCheck().call();
            }
            // Off the main thread this blocks until the submitted check completes. Interruption
            // restores the interrupt flag and reports false, and any other failure is also
            // reported as false.
            return PoolProvider.submitMainThreadTask(createVisibilityCheck()).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            BelmetorSDKLogger.e("BELMETOR-Core", "InterruptedException happened while checking floating button visibility", e);
            return false;
        } catch (Exception e) {
            BelmetorSDKLogger.e("BELMETOR-Core", "Error happened while checking floating button visibility", e);
            return false;
        }
    }

    public void showOnMainThread() {
        PoolProvider.postMainThreadTask(new ShowTask(this));
    }

    @Override
    public void onClick(View v) {
        // The button is removed before the callback runs; the callback and onInvokerUsed run on an
        // IO task, off the main thread.
        removeButton();
        PoolProvider.postIOTask(() -> {
            invocation.invoke();
            InvocationManager.getInstance().onInvokerUsed(this);
        });
    }

    static class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 90;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Matches a mainly downward fling: horizontal travel under 90 px and downward travel
            // over 90 px. A null start event is treated as starting at 0, 0.
            if (Math.abs(e2.getX() - (e1 != null ? e1.getX() : 0)) < SWIPE_MIN_DISTANCE &&  // vertical
                    ((e2.getY() - (e1 != null ? e1.getY() : 0)) > SWIPE_MIN_DISTANCE)) {

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * lastRawX and lastRawY are the raw screen coordinates of the last handled touch event, so the
     * rect has the button's size anchored at that point. Before any touch, or when either
     * coordinate is exactly 0, it is empty.
     */
    public Rect getBounds() {
        WeakReference<FloatingButton> button = buttonRef;
        if (button == null) {
            return new Rect();
        }
        FloatingButton v = button.get();
        if (v == null || v.lastRawX == 0 || v.lastRawY == 0) {
            return new Rect();
        }
        float left = v.lastRawX;
        float right = left + v.getWidth();
        float top = v.lastRawY;
        float bottom = top + v.getHeight();

        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    public static class FabContainer extends FrameLayout {

        public FabContainer(Context context) {
            super(context);
        }
    }

    /**
     * A view that handles the movement of the floating button within its container,
     * handling the touch events and the edge to snap to when not being dragged.
     */
    public class FloatingButton extends ImageButton {

        private GestureDetector gestureDetector;
        private EdgeAnimator animator;
        private boolean dragEnabled = true;
        private boolean dragging = false;
        private long touchDownTime;
        float lastRawX;
        float lastRawY;

        public FloatingButton(Context context) {
            super(context);
            this.gestureDetector = new GestureDetector(context, new FlingListener());
            animator = new EdgeAnimator();
            setId(R.id.instabug_floating_button);
        }

        /**
         * Left edge example: screenWidth 1080 and buttonSize 147 send posX 400 to -10 and posX 700
         * to 1080 - 147 + 10 = 943. A posY below screenHeight - buttonSize is raised to
         * screenHeight - 2 * buttonSize, e.g. 2100 becomes 2200 - 294 = 1906 on a 2200 px screen.
         */
        private void snapToEdge() {
            if (InvocationManager.getInstance().getInvocationSettings().getFloatingButtonConfig().edge == BelmetorFloatingButtonEdge.LEFT) {
                float targetX = (posX < (float) screenWidth / 2) ? -10 : screenWidth - buttonSize + 10;
                if (animator != null) {
                    animator.animateTo(targetX, (posY > screenHeight - buttonSize) ? (screenHeight - buttonSize * 2) : posY);
                }
            } else {
                float targetX = (posX < (float) screenWidth / 2) ? buttonSize - 10 : screenWidth + 10;
                if (animator != null) {
                    animator.animateTo(targetX, (posY > screenHeight - buttonSize) ? (screenHeight - buttonSize * 2) : posY);
                }
            }
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            layoutParams = (FrameLayout.LayoutParams) params;
            super.setLayoutParams(params);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // gestureResult is true only when dragging is enabled and the detector reports the
            // downward fling above. Such an event snaps to an edge and does not update lastRawX or
            // lastRawY.
            boolean gestureResult = dragEnabled && (gestureDetector != null && gestureDetector.onTouchEvent(event));
            if (gestureResult) {
                snapToEdge();
            } else {
                float rawX = event.getRawX();
                float rawY = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // ACTION_DOWN stops any running snap animation so the animation does not
                        // fight the drag.
                        touchDownTime = System.currentTimeMillis();
                        if (animator != null) {
                            animator.cancel();
                        }
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dragging) {
                            // Moves by the difference from the previous event's raw coordinates;
                            // lastRawX and lastRawY are updated after the switch for the next
                            // event.
                            dragBy(rawX - lastRawX, rawY - lastRawY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        long touchLength = System.currentTimeMillis() - touchDownTime;
                        // A press shorter than 200 ms counts as a tap and fires performClick,
                        // which reaches onClick; the button snaps to an edge either way.
                        if (touchLength < 200) {
                            performClick();
                        }
                        dragging = false;
                        snapToEdge();
                        break;
                }

                lastRawX = rawX;
                lastRawY = rawY;
            }

            // Every touch event is consumed, so none reach views under the button.
            return true;
        }

        void moveTo(int x, int y) {
            // set the movement coordinates
            posX = x;
            posY = y;

            if (layoutParams != null) {
                layoutParams.leftMargin = posX;
                layoutParams.rightMargin = screenWidth - posX;
                // In landscape, when the real display is wider than the metrics width, 48 dp is
                // added to the right margin, e.g. 48 * 2.75 = 132 px.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && realWidth > screenWidth) {
                    layoutParams.rightMargin = (int) (layoutParams.rightMargin + (48 * density));
                }
                layoutParams.topMargin = posY;
                layoutParams.bottomMargin = screenHeight - posY;
                setLayoutParams(layoutParams);
            }
        }

        /**
         * Translates the fab button by dx, dy in display pixels.
         *
         * @param dx The amount to move the fab button horizontally, in display pixels.
         * @param dy The amount to move the fab button vertically, in display pixels.
         */
        void dragBy(float dx, float dy) {
            // The move is skipped when it would put the top at 50 px or less, so the button cannot
            // be dragged into the top 50 px; x does not change for that event either.
            if (posY + dy > 50) {
                moveTo((int) (posX + dx), (int) (posY + dy));
            }
            if (layoutParams != null) {
                // Snaps only when not dragging, the right margin is within 50 px of zero and the
                // top margin is within 250 px of the middle of the screen height.
                if (dragEnabled && !dragging && (Math.abs(layoutParams.rightMargin) < 50) && (Math.abs(layoutParams.topMargin - getContext().getResources().getDisplayMetrics().heightPixels / 2) < 250)) {
                    snapToEdge();
                }
            }
        }

        private class EdgeAnimator implements Runnable {

            private Handler handler;
            private float targetX;
            private float targetY;
            private long startTime;

            private EdgeAnimator() {
                this.handler = new Handler(Looper.getMainLooper());
            }

            private void animateTo(float x, float y) {
                targetX = x;
                targetY = y;
                startTime = System.currentTimeMillis();
                handler.post(this);
            }

            private void cancel() {
                handler.removeCallbacks(this);
            }

            @Override
            public void run() {
                if (getParent() != null) {
                    // Progress is elapsed time over 400 ms, capped at 1. Each step moves that
                    // fraction of the remaining distance, e.g. from x 0 toward 400: at 100 ms it
                    // moves 0.25 * 400 = 100, and at 200 ms it moves 0.5 * 300 = 150 to reach 250.
                    // At 400 ms or later it lands on the target.
                    float progress = Math.min(1, (System.currentTimeMillis() - startTime) / 400f);

                    float deltaX = (targetX - posX) * progress;
                    float deltaY = (targetY - posY) * progress;
                    moveTo((int) (posX + deltaX), (int) (posY + deltaY));
                    // Reposts itself on the main looper until progress reaches 1. It stops early
                    // once the button has no parent, and cancel() removes any pending run.
                    if (progress < 1) {
                        handler.post(this);
                    }
                }
            }
        }
    }

    public static class FloatingButtonConfig {
        /**
         * Defaults: right edge and a slideDuration of 250. attachButton reads the manager's
         * instance of this config.
         */
        public BelmetorFloatingButtonEdge edge = BelmetorFloatingButtonEdge.RIGHT;
        public int slideDuration = 250;
    }
}
