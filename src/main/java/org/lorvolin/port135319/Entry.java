/*
 * Shows a single long toast on the given activity once its window has focus, after calling s.g and
 * logging any runtime failure from it.
 */
package org.lorvolin.port135319;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    /**
     * Static, so once a toast has appeared, later calls to show in this process display nothing
     * more.
     */
    private static boolean shown;

    public static void show(final Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135319", "Update check unavailable", e);
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            int attempts;

            @Override
            public void run() {
                if (shown || activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                // Wait for the window to gain focus, retrying a limited number of times.
                if (!activity.hasWindowFocus()) {
                    // Post-increment allows 20 retries at 250 ms each, about five seconds after
                    // the first 700 ms delay; past that the toast never appears.
                    if (attempts++ < 20) {
                        handler.postDelayed(this, 250L);
                    }
                    return;
                }
                Toast.makeText(activity, "SAMPLEPORTS.EXAMPLE",
                        Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-PORT-135319", "ready");
            }
        }, 700L);
    }
}
