package velvatec.com.skigebiete.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void launchShowsSplashAndLoadsSite() {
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
        assertEquals(activity.getString(R.string.website_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageShowsWebViewAndLogsEvent() {
        ShadowLog.clear();
        client().onPageFinished(webView, "http://localhost:8080/a");

        assertEquals(View.VISIBLE, webView.getVisibility());
        for (int id : new int[]{R.id.imgSplashScreen, R.id.imgLogo, R.id.textView, R.id.progressBar, R.id.progressBarWebview}) {
            assertEquals(View.GONE, visibility(id));
        }
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        assertTrue(event, event.startsWith("select_content "));
        assertTrue(event, event.contains("item_id=http://localhost:8080/a"));
        assertTrue(event, event.contains("item_name=http://localhost:8080/a"));
        assertTrue(event, event.contains("content_type=page"));
    }
}
