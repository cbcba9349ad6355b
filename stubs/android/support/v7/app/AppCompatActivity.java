// Stand-in for the Android support library's AppCompatActivity, which the registries here do not
// serve: the platform's own Activity does the work.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the library's class, needs no AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
