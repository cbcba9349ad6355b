// Stand-in for the Android support library's ContextCompat, which the registries here do not
// serve: hands the permission check on to the platform's Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the library's version.
        return context.checkSelfPermission(permission);
    }
}
