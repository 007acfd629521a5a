// Stand-in for the update-check library that Entry calls; no registry serves it and there is no update server here.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    public static void g(Activity activity) {
        Log.i("AV-UPDATE", "update check for " + activity.getPackageName() + ": no update server set");
    }
}
