// Stand-in for the Android support library's ActivityCompat, which the registries here do not
// serve: hands the permission request on to the platform's Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23; the library's version also serves older levels.
        activity.requestPermissions(permissions, requestCode);
    }
}
