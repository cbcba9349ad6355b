package velvatec.com.skigebiete.app.android;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Passes a page's location prompt on to the activity, which asks the user for the permissions.
 */
public class MyWebChromeClient extends WebChromeClient {

    private final MainActivity activity;

    public MyWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The callback stays unanswered here until the activity gets the result of its permission
        // request.
        activity.requestGPSPermissions(origin, callback);
    }
}
