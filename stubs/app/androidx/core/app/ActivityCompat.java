// Stand-in for androidx.core's ActivityCompat (not served by Maven Central): the one member the
// launcher calls, doing what Android does.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike androidx, this has no fallback below API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
