package ai.belmetor.library.instacapture.screenshot;

import android.view.View;
import android.view.WindowManager;

/**
 * The root view of one window the app has added, with the window's layout params.
 */
public class RootViewInfo {

    private final View view;
    private final WindowManager.LayoutParams layoutParams;

    public RootViewInfo(View view, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.layoutParams = layoutParams;
    }

    public View getView() {
        return view;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public boolean isDialog() {
        return layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
    }
}
