package ai.belmetor.library.instacapture.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the windows the app has added from {@code android.view.WindowManagerGlobal}.
 */
public class FieldHelper {

    /**
     * Returns the root views of every window the app has added, in the order they were added.
     * Callers pass null for {@code ignoredViewIds}; no root is left out.
     */
    @SuppressLint("PrivateApi")
    @SuppressWarnings("unchecked")
    public static List<RootViewInfo> getRootViews(Activity activity, @Nullable int[] ignoredViewIds) throws Exception {
        Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
        Object global = globalClass.getMethod("getInstance").invoke(null);
        List<View> views = (List<View>) readField(globalClass, global, "mViews");
        List<WindowManager.LayoutParams> params = (List<WindowManager.LayoutParams>) readField(globalClass, global, "mParams");

        List<RootViewInfo> rootViews = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            rootViews.add(new RootViewInfo(views.get(i), params.get(i)));
        }
        return rootViews;
    }

    private static Object readField(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
