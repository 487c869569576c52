/*
 * Saves a bitmap as a PNG in the app's files directory on an IO thread, then reports either the
 * file's Uri or the error to the callback.
 */
package ai.belmetor.library.util;

import ai.belmetor.library.util.threading.PoolProvider;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    public interface OnSaveBitmapCallback {
        void onSuccess(@NonNull Uri uri);

        void onError(Throwable throwable);
    }

    /**
     * Writes the bitmap as a PNG file in the app's own storage, off the main thread, and reports
     * the file's Uri.
     */
    public static void saveBitmap(Bitmap bitmap, Context context, OnSaveBitmapCallback callback) {
        // The name is fixed on the caller's thread before posting; two saves in the same
        // millisecond get the same name, and the later write replaces the earlier file.
        File file = new File(context.getFilesDir(), "screenshot-" + System.currentTimeMillis() + ".png");
        PoolProvider.postIOTask(() -> {
            try (OutputStream out = new FileOutputStream(file)) {
                // compress returns false instead of throwing when encoding fails, so that case
                // becomes an IOException and reaches onError; the quality of 100 has no effect on
                // PNG.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Couldn't encode the bitmap");
                }
            } catch (IOException e) {
                // Both callbacks run on the IO thread, so a callback that touches views must post
                // back to the main thread itself.
                callback.onError(e);
                return;
            }
            // Called only after the stream is closed, so the file is complete when the Uri
            // arrives.
            callback.onSuccess(Uri.fromFile(file));
        });
    }
}
