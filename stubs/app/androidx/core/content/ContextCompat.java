// Stand-in for androidx.core's ContextCompat (not served by Maven Central): the one member the
// launcher calls, doing what Android does.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        // Unlike androidx, this does no null check on permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
