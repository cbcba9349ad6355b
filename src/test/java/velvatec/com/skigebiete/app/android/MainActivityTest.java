/*
 * Exercises the main activity under Robolectric by launching it fresh through a launcher intent
 * before each test, then driving the WebViewClient and WebChromeClient it installed on its web
 * view. The tests then check view visibility, dialogs, toasts, started activities, permission
 * requests and log output. Robolectric shadows expose state the platform keeps hidden, such as the
 * last loaded URL, the back history and the last permission request.
 */
package velvatec.com.skigebiete.app.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the layout exists and the first page load has
        // been issued before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * A dynamic proxy answers getUrl with a fixed localhost URI and every other call with
     * mainFrame, so isForMainFrame reports the flag passed in; only getUrl and boolean-returning
     * methods can be called on it.
     */
    private WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("http://localhost:8080/") : mainFrame);
    }

    @Test
    public void launchShowsSplashAndLoadsSite() {
        // The window flags are a bit mask, so the fullscreen bit is tested on its own.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, webView.getVisibility());
        for (int id : new int[]{R.id.imgSplashScreen, R.id.imgLogo, R.id.textView, R.id.progressBar}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getGeolocationEnabled());
        assertEquals("Ski-the-World-App", settings.getUserAgentString());
        // The launch itself already loaded the configured site URL, so no extra call is needed
        // here.
        assertEquals(activity.getString(R.string.website_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageShowsWebViewAndLogsEvent() {
        ShadowLog.clear();
        // The client is called directly with an arbitrary URL, and the log is cleared first so
        // only this page's event is counted.
        client().onPageFinished(webView, "http://localhost:8080/a");

        assertEquals(View.VISIBLE, webView.getVisibility());
        for (int id : new int[]{R.id.imgSplashScreen, R.id.imgLogo, R.id.textView, R.id.progressBar, R.id.progressBarWebview}) {
            assertEquals(View.GONE, visibility(id));
        }
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        // Parameter order in the logged line follows the bundle's key order, so each key is
        // checked with contains rather than by position.
        assertTrue(event, event.startsWith("select_content "));
        assertTrue(event, event.contains("item_id=http://localhost:8080/a"));
        assertTrue(event, event.contains("item_name=http://localhost:8080/a"));
        assertTrue(event, event.contains("content_type=page"));
    }

    @Test
    public void pageSpinnerShowsOnlyOnceSplashIsGone() {
        // While the splash screen is still up, a page start must not show the page spinner; only
        // after onPageFinished hides the splash does the next start show it.
        client().onPageStarted(webView, "http://localhost:8080/", null);
        assertEquals(View.GONE, visibility(R.id.progressBarWebview));
        client().onPageFinished(webView, "http://localhost:8080/");
        client().onPageStarted(webView, "http://localhost:8080/b", null);
        assertEquals(View.VISIBLE, visibility(R.id.progressBarWebview));
    }

    @Test
    public void loadErrorBringsSplashBackAndRetryRestarts() {
        client().onPageFinished(webView, "http://localhost:8080/");
        // An error on a sub-frame request leaves the page visible and opens no dialog.
        client().onReceivedError(webView, request(false), null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNull(ShadowAlertDialog.getLatestDialog());

        webView.loadUrl(null); // no page committed, so getUrl() is null
        // A main-frame ERROR_CONNECT is the case that clears the page and brings the splash screen
        // back.
        client().onReceivedError(webView, request(true), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        });

        // The web view's content is replaced with empty data rather than left showing the failed
        // page.
        assertEquals("", shadowOf(webView).getLastLoadData().data);
        assertEquals(View.GONE, webView.getVisibility());
        for (int id : new int[]{R.id.imgSplashScreen, R.id.imgLogo, R.id.textView}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(activity.getString(R.string.connection_error_title), shadow.getTitle());
        assertEquals(activity.getString(R.string.connection_error_message), shadow.getMessage());
        // The dialog can't be dismissed by touching outside it, so the retry button is the way
        // out.
        assertFalse(shadow.isCancelableOnTouchOutside());
        assertEquals(activity.getString(R.string.connection_error_button),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The click's work is posted to the main looper, so it has to be idled before the restart
        // and finish can be observed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksHistoryThenAsksBeforeExit() {
        // With empty history, the first back press only shows the exit confirmation toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Two history entries make canGoBack true, so the next press steps back once instead of
        // showing a toast.
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/");
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        ShadowToast.reset();
        // With one entry left, the press falls through to the toast again without finishing.
        activity.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // Once two seconds have passed the confirmation has lapsed, so this press shows a second
        // toast instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // A press right after a toast, with no time passing, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationPromptIsAnsweredFromPermissions() {
        List<String> answers = new ArrayList<>();
        // Each answer is recorded as "origin allow retain", so order and values can be compared in
        // one list.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        chromeClient.onGeolocationPermissionsShowPrompt("http://localhost:8080", callback);
        // The prompt is not answered at once while permissions are missing; the activity first
        // asks for coarse and fine location together.
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_CODE_GPS_PERMISSIONS, request.requestCode);
        String[] both = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
        assertArrayEquals(both, request.requestedPermissions);

        // One denial answers the pending origin with false, false.
        activity.onRequestPermissionsResult(request.requestCode, both, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        // An empty result array, as when the request is cancelled, also answers false, false.
        activity.onRequestPermissionsResult(request.requestCode, both, new int[0]);
        // Only when both results are granted is the origin allowed and retained.
        activity.onRequestPermissionsResult(request.requestCode, both, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        shadowOf(activity.getApplication()).grantPermissions(both);
        // With both permissions already granted, a new prompt is answered at once for its own
        // origin, without another request.
        chromeClient.onGeolocationPermissionsShowPrompt("http://localhost:8081", callback);
        assertEquals(List.of("http://localhost:8080 false false", "http://localhost:8080 false false",
                "http://localhost:8080 true true", "http://localhost:8081 true true"), answers);
    }
}
