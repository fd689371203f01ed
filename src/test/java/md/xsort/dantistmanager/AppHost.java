package md.xsort.dantistmanager;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device under Robolectric: storage mounted with Downloads inside it (as
 * the FileProvider expects), Picasso's provider created, and, when the user allows it, the
 * storage permissions granted.
 */
public class AppHost {

    public static void setUp(boolean grantStorage) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        app.getContentResolver().acquireContentProviderClient("md.xsort.dantistmanager.com.squareup.picasso").close();
        if (grantStorage)
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
