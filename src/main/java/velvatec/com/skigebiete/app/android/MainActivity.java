/*
 * Shows a configured website in a full-screen WebView, with a splash screen (background, logo,
 * headline, spinner) on top until a page finishes loading. The anonymous WebViewClient logs each
 * finished page to Firebase Analytics and then shows the WebView. If the main frame fails to load,
 * it goes back to the splash views and shows a dialog that restarts the activity. Back presses
 * step through the WebView history first; once there is no history, a second press within two
 * seconds exits. A location-permission request stores its origin and callback in fields, so the
 * system's permission result can later answer that same callback.
 */
package velvatec.com.skigebiete.app.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult, so only the result
     * of this location request can grant access.
     */
    public static final int REQUEST_CODE_GPS_PERMISSIONS = 1;

    /**
     * Set by a back press when there is no history left, and cleared again after 2000 ms or when
     * the WebView navigates back.
     */
    private boolean exitOnNextBack = false;
    /**
     * Stored by requestGPSPermissions together with the origin below; if it is still null when a
     * permission result arrives, that result is ignored.
     */
    private GeolocationPermissions.Callback geoPermissionsCallback;
    private String geoPermissionRequestOrigin;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Hides the status bar so the splash screen and the page fill the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        final WebView myWebView = findViewById(R.id.webview);
        final ImageView imgBackground = findViewById(R.id.imgSplashScreen);
        final ImageView imgLogo = findViewById(R.id.imgLogo);
        final TextView txtHeadline = findViewById(R.id.textView);
        final ProgressBar spinner = findViewById(R.id.progressBar);
        final ProgressBar spinnerWebView = findViewById(R.id.progressBarWebview);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // If the layout has no webview, setup and loading are skipped and only the splash views
        // remain.
        if (myWebView != null) {


            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportMultipleWindows(true);

            // Replaces the whole user agent string instead of appending to it, so the site
            // receives only this value.
            webSettings.setUserAgentString("Ski-the-World-App");

            webSettings.setGeolocationEnabled(true);

            myWebView.setWebChromeClient(new MyWebChromeClient(this));

            myWebView.setWebViewClient(new WebViewClient() {

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // While the WebView is not visible, its own spinner stays off and the splash
                    // spinner covers the load.
                    if (myWebView.getVisibility() == View.VISIBLE) {
                        spinnerWebView.setVisibility(View.VISIBLE);
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, url);
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, url);
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "page");
                    // Fires for every finished page, using the URL as both the item id and the
                    // item name.
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                    // Runs on every finished page, so splash views that an error brought back
                    // disappear again after any later successful load.
                    myWebView.setVisibility(View.VISIBLE);
                    imgBackground.setVisibility(View.GONE);
                    imgLogo.setVisibility(View.GONE);
                    txtHeadline.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    spinnerWebView.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // A failed image or script leaves the page as it is.
                    if (!request.isForMainFrame()) {
                        return;
                    }

                    myWebView.loadData("", "", "");

                    hideWebView();

                    // Offer a retry that restarts the activity
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    // Tapping outside does not close the dialog, which keeps the retry button on
                    // screen.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setTitle(getString(R.string.connection_error_title));
                    alertDialog.setMessage(getString(R.string.connection_error_message));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.connection_error_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A new MainActivity runs onCreate again and reloads the
                                    // configured URL; finish() removes the failed instance from
                                    // the back stack.
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    alertDialog.show();

                }
            });


            myWebView.loadUrl(getString(R.string.website_url));
        }
    }

    @Override
    public void onBackPressed() {
        WebView myWebView = findViewById(R.id.webview);

        // Leaving history in the WebView also resets the exit flag, so two presses are needed
        // again once the history runs out.
        if (myWebView != null && myWebView.canGoBack()) {
            exitOnNextBack = false;
            myWebView.goBack();
        } else {
            if (exitOnNextBack) {
                super.onBackPressed();
            } else {
                // A second back press within two seconds exits
                exitOnNextBack = true;
                Toast.makeText(getApplicationContext(), getString(R.string.confirm_exit), Toast.LENGTH_SHORT).show();
                // The Handler posts to the current thread's looper; after 2000 ms the next back
                // press only shows the toast again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitOnNextBack = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (geoPermissionsCallback != null) {
            // Access is granted only if both entries are granted, in the coarse-then-fine order
            // used by requestPermissions. An empty array, for example from a cancelled dialog,
            // denies. The third invoke argument asks the WebView to remember the decision.
            if (requestCode == REQUEST_CODE_GPS_PERMISSIONS && grantResults.length == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                geoPermissionsCallback.invoke(geoPermissionRequestOrigin, true, true);
            } else {
                geoPermissionsCallback.invoke(geoPermissionRequestOrigin, false, false);
            }
        }
    }

    public void requestGPSPermissions(final String origin, final GeolocationPermissions.Callback callback) {
        this.geoPermissionsCallback = callback;
        this.geoPermissionRequestOrigin = origin;


        // If both permissions are already held, the callback is answered at once and no system
        // dialog opens.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, true);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_GPS_PERMISSIONS);
        }
    }

    /**
     * Reverses the view changes of onPageFinished for the WebView and splash views, but leaves
     * both spinners as they are.
     */
    public void hideWebView() {
        final WebView myWebView = findViewById(R.id.webview);
        final ImageView imgBackground = findViewById(R.id.imgSplashScreen);
        final ImageView imgLogo = findViewById(R.id.imgLogo);
        final TextView txtHeadline = findViewById(R.id.textView);

        myWebView.setVisibility(View.GONE);
        myWebView.requestLayout();
        // String.valueOf logs "null" if the WebView has no current URL.
        Log.d("webView", String.valueOf(myWebView.getUrl()));
        imgBackground.setVisibility(View.VISIBLE);
        imgLogo.setVisibility(View.VISIBLE);
        txtHeadline.setVisibility(View.VISIBLE);


    }
}
