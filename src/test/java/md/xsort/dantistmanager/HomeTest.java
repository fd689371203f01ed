/*
 * Covers MainActivity's home screen and start-up. Start-up applies the saved locale and replaces
 * the serif typeface, then shows the ad, the banner, and today's and upcoming tasks grouped by
 * date. Storage permissions are asked one at a time: read first, then write. A denial that needs a
 * rationale shows a dialog whose OK asks again for that one permission, and the storage folder is
 * created only once write is granted. The bottom tabs swap the container's screen and move the
 * active marker, and the banner opens a store listing.
 */
package md.xsort.dantistmanager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import helpers.Helper;

import static md.xsort.dantistmanager.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startShowsHomeAsksForStorageAndCreatesTheFolderOnGrant() throws Exception {
        // Captured before the activity starts, so the check below can see that start-up replaced
        // Typeface.SERIF.
        Typeface serif = Typeface.SERIF;
        // The saved locale must become the default language once start-up has run.
        Helper.saveString(RuntimeEnvironment.getApplication(), "current_locale", "de");
        String today = Helper.formatIsoDate(Calendar.getInstance());
        int ann = addPatient("Ann Lee", "", "");
        // One task today and two on a later date, added with the later one at 11:00 first by time,
        // so the home list shows the later date's tasks sorted by time under their own heading.
        addTask(ann, today, "10:00", 2, 11);
        addTask(ann, "2030-01-02", "09:00", 1, 12);
        addTask(ann, "2030-01-02", "11:00", 3, 13);
        setUp(false);

        // Built directly, rather than through start(), so the permission requests made during
        // start-up can be answered one by one.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("de", Locale.getDefault().getLanguage());
        assertNotSame(serif, Typeface.SERIF);
        assertTrue(((FrameLayout) activity.findViewById(R.id.ads_layout)).getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivBannerBtn).getVisibility());
        List<String> home = texts(activity, R.id.container);
        // The home texts run as follows: the patient count, the three buttons, the "Today" heading
        // and today's task, then each later date's heading followed by its tasks. The task type
        // labels are type 2 "Restoration", type 1 "Prevention" and type 3 "Endodontics".
        assertEquals(Arrays.asList("Patients: 1", "Add patient", "Add task", "Dental Illustrations",
                "Today : " + Helper.formatDate(Calendar.getInstance()), "10:00 Ann Lee - Restoration",
                Helper.formatDate(Helper.parseDate("2030-01-02")), "09:00 Ann Lee - Prevention",
                "11:00 Ann Lee - Endodontics"), home);

        // One request at a time: write is asked once read is answered.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answer(activity, PackageManager.PERMISSION_GRANTED));
        // Granting read alone does not create the folder; it only appears after write is granted.
        assertFalse(dentistFolder().exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(activity, PackageManager.PERMISSION_GRANTED));
        assertTrue(dentistFolder().isDirectory());
    }

    @Test
    public void homeWithoutTasksSaysSoAndACancelledRequestIsIgnored() throws Exception {
        MainActivity activity = start();
        assertEquals(Arrays.asList("Patients: 0", "Add patient", "Add task", "Dental Illustrations",
                "Today : " + Helper.formatDate(Calendar.getInstance()), "No tasks"), texts(activity, R.id.container));
        // Empty result arrays stand for a cancelled request, and the test passes only if neither
        // request code throws on them.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_EXTERNAL_STORAGE, new String[0], new int[0]);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, new String[0], new int[0]);
    }

    @Test
    public void aDenialThatNeedsARationaleShowsItAndAsksAgainOnlyOnOk() throws Exception {
        setUp(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rationale is required for both permissions, so each denial should open its own dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answer(activity, PackageManager.PERMISSION_DENIED));
        AlertDialog readDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(readDialog.isShowing());
        assertEquals("Storage permission is required to export and import patients", shadowOf(readDialog).getMessage().toString());
        // The write request still goes out while the read rationale dialog is showing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(activity, PackageManager.PERMISSION_DENIED));
        AlertDialog writeDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each permission gets a separate dialog, and both stay open together.
        assertNotSame(readDialog, writeDialog);
        assertTrue(writeDialog.isShowing());
        // After both denials no request is pending, so answer returns null.
        assertNull(answer(activity, PackageManager.PERMISSION_DENIED));

        // The dialogs are answered in reverse order, which shows that each OK re-asks only its own
        // permission.
        writeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(activity, PackageManager.PERMISSION_GRANTED));
        readDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answer(activity, PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void tabsSwitchScreensAndMoveTheMarker() throws Exception {
        MainActivity activity = start();
        // Each row holds a tab button, that tab's active marker, and a view found only on that
        // tab's screen.
        int[][] tabs = {{R.id.btnCalendar, R.id.btnCalendarActive, R.id.calendarView},
                {R.id.btnPatients, R.id.btnPatientsActive, R.id.patientsLayout},
                {R.id.btnSettings, R.id.btnSettingsActive, R.id.exportToExcelBtn},
                {R.id.btnTooth, R.id.btnToothActive, R.id.tvNumOfPatients}};
        for (int[] tab : tabs) {
            click(activity, tab[0]);
            // The view is searched inside the container, so the check only passes if the tab's
            // screen was actually swapped in there.
            assertNotNull(activity.findViewById(R.id.container).findViewById(tab[2]));
            for (int[] other : tabs)
                assertEquals(other == tab ? View.VISIBLE : View.INVISIBLE, activity.findViewById(other[1]).getVisibility());
        }
    }

    @Test
    public void bannerOpensTheStoreListing() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.ivBannerBtn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.dentalillustrations", intent.getDataString());
    }
}
