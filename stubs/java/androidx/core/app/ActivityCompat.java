// Stand-in for androidx.core's ActivityCompat (androidx.core is not served here): only the member the app calls.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    /** Asks the Context whether this process holds the permission. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
