/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package velvatec.com.skigebiete.app.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "velvatec.com.skigebiete.app.android.permission.C2D_MESSAGE";
    }
}
