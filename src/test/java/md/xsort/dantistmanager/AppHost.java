package md.xsort.dantistmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import helpers.DatabaseHelper;
import models.Patient;
import models.Task;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device under Robolectric: storage mounted with Downloads inside it (as
 * the FileProvider expects), Picasso's provider created, and, when the user allows it, the
 * storage permissions granted. Also the steps the tests share.
 */
public class AppHost {

    public static void setUp(boolean grantStorage) throws ReflectiveOperationException {
        // FileProvider keeps its roots in a static cache that outlives a test's storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        app.getContentResolver().acquireContentProviderClient("md.xsort.dantistmanager.com.squareup.picasso").close();
        if (grantStorage)
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Host set up with storage granted, then the launcher's start.
     */
    public static MainActivity start() throws ReflectiveOperationException {
        setUp(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static File dentistFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dentist");
    }

    /**
     * The texts of the visible TextViews under view, in screen order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    public static List<String> texts(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }

    public static int addPatient(String name, String phone, String email) {
        Patient patient = new Patient();
        patient.setName(name);
        patient.setPhone(phone);
        patient.setEmail(email);
        patient.setComments("");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        int id = (int) db.insertPatient(patient);
        db.closeDB();
        return id;
    }

    /**
     * A task on date ("yyyy-MM-dd") at time ("HH:mm"), with its teeth.
     */
    public static int addTask(int patientId, String date, String time, int type, int... teeth) {
        Task task = new Task();
        task.setPatientId(patientId);
        task.setDate(date);
        task.setTimeFrom(time);
        task.setTimeTo(time);
        task.setType(type);
        task.setPrice("100");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        int id = (int) db.insertTask(task);
        for (int tooth : teeth)
            db.insertTooth(id, tooth);
        db.closeDB();
        return id;
    }

    /**
     * Opens the patient from the Patients tab, as the user does.
     */
    public static void openPatient(Activity activity, int patientId) {
        click(activity, R.id.btnPatients);
        activity.findViewById(R.id.patientsLayout).findViewById(patientId).performClick();
        idle();
    }

    /**
     * Answers the activity's last request for a result, such as a gallery or file pick.
     */
    public static void pick(Activity activity, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Answers the activity's pending permission request as the system does, and returns the
     * permission that was asked, or null when none is pending.
     */
    public static String answer(Activity activity, int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null)
            return null;
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        return names[0];
    }

    public static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static DatabaseHelper db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }
}
