// Stand-in for the app's obfuscated permission helper: ContextCompat.checkSelfPermission.
package W;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class g_2 {
    private g_2() {}

    public static int b(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
