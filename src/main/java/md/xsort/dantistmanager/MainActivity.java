/*
 * Hosts the app's main screen: four menu buttons swap fragments in one container, a banner ad is
 * shown, a saved interface language is applied, and storage permissions are requested.
 * checkPermissions asks for read access first, and onRequestPermissionsResult then asks for write
 * access. Once write access is granted, mkFolder creates the dentist folder under Downloads that
 * ExportImportPatient writes to. openTaskFragment puts a task editor in the same container and on
 * the back stack, so Back returns to the previous screen.
 */
package md.xsort.dantistmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import helpers.Helper;
import helpers.TypefaceUtil;

import java.io.File;
import java.util.Locale;

public class MainActivity extends Activity implements FragmentManager.OnBackStackChangedListener {
    public final static String TAG = "DentistManager";

    /**
     * Menu positions given to toggleActiveButtons; each also forms a fragment tag, "TAG_0" to
     * "TAG_3".
     */
    public static final int BTN_TOOTH_IDX = 0;
    public static final int BTN_CALENDAR_IDX = 1;
    public static final int BTN_PATIENTS_IDX = 2;
    public static final int BTN_SETTINGS_IDX = 3;

    /**
     * Two distinct request codes let onRequestPermissionsResult tell the read answer from the
     * write answer.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores its fragments itself, so adding the
        // placeholder again would stack a second copy; initMainMenu replaces it in any case.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        getFragmentManager().addOnBackStackChangedListener(this);

        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/trebuc.ttf");
        initMainMenu();
        initAdMob();
        initLocale();
        // Two separate requests are issued; the write one waits until the read one is answered.
        checkPermissions();
    }

    /**
     * Returns right after the read request; in that case the write request is made from the read
     * callback.
     */
    private void checkPermissions() {
        // to read file
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE);
            return;
        }
        // to write file
        permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // grantResults is empty when the request is cancelled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // No need to request again
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The dialog appears only when the system says a rationale should be shown;
                    // pressing OK repeats the read request with the same code, so the answer comes
                    // back here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.permission_required))
                                .setTitle(getString(R.string.permission_required));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUEST_EXTERNAL_STORAGE);
                            }
                        });
                        builder.show();
                    }
                }
                // The write request waits for this answer, as a second request made while the
                // first is pending is answered at once with empty results.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                // The write request below runs whatever the read answer was, grant or denial.
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The dentist folder is created only after write access is granted.
                    mkFolder(ExportImportPatient.DENTIST_FOLDER, MainActivity.this);
                } else {
                    // After a denial with "don't ask again", no rationale is due, so nothing is
                    // shown and no further request is made.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.permission_required))
                                .setTitle(getString(R.string.permission_required));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        });
                        builder.show();
                    }
                }
                break;
            }
        }
    }

    /**
     * apply the saved language; if none is saved or it matches, save the current one
     */
    private void initLocale() {
        Configuration conf = getBaseContext().getResources().getConfiguration();
        String code = Helper.loadString(getApplicationContext(), "current_locale");
        // First run: nothing is saved yet. If the saved code equals the device language, it is
        // saved again; otherwise, for example with "ro" saved on an "en" device, the default
        // locale and resources switch to "ro".
        if (code == null || conf.locale.getLanguage().equals(code)) {
            // save current locale
            code = conf.locale.getLanguage();
            Helper.saveString(getApplicationContext(), "current_locale", code);
        } else {
            Locale locale = new Locale(code);
            Locale.setDefault(locale);
            conf.locale = locale;
            getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Wires each button to its menu index and opens the first tab before initAdMob and initLocale
     * run.
     */
    private void initMainMenu() {
        ImageButton btnTooth = findViewById(R.id.btnTooth);
        ImageButton btnCalendar = findViewById(R.id.btnCalendar);
        ImageButton btnPatients = findViewById(R.id.btnPatients);
        ImageButton btnSettings = findViewById(R.id.btnSettings);

        btnTooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActiveButtons(BTN_TOOTH_IDX);
            }
        });

        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActiveButtons(BTN_CALENDAR_IDX);
            }
        });

        btnPatients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActiveButtons(BTN_PATIENTS_IDX);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActiveButtons(BTN_SETTINGS_IDX);
            }
        });

        // default fragment
        toggleActiveButtons(BTN_TOOTH_IDX);

        // reset scroll position
        ScrollView view = findViewById(R.id.scrollView);
        // Scrolls the surrounding ScrollView back to the top after the first fragment is shown.
        view.smoothScrollTo(0, 0);
    }

    /**
     * Returns early when the fragment for idx is already visible, so repeated taps neither rebuild
     * it nor lose its state.
     */
    private void toggleActiveButtons(int idx) {
        // check if fragment is already opened
        Fragment fragment = getFragmentManager().findFragmentByTag("TAG_" + idx);
        if (fragment != null && fragment.isVisible())
            return;

        View btnToothActive = findViewById(R.id.btnToothActive);
        View btnCalendarActive = findViewById(R.id.btnCalendarActive);
        View btnPatientsActive = findViewById(R.id.btnPatientsActive);
        View btnSettingsActive = findViewById(R.id.btnSettingsActive);

        // disable all
        btnToothActive.setVisibility(View.INVISIBLE);
        btnCalendarActive.setVisibility(View.INVISIBLE);
        btnPatientsActive.setVisibility(View.INVISIBLE);
        btnSettingsActive.setVisibility(View.INVISIBLE);
        // default shares the tooth branch, so an unknown index opens MainFragment.
        switch (idx) {
            case BTN_TOOTH_IDX:
            default:
                fragment = new MainFragment();
                btnToothActive.setVisibility(View.VISIBLE);
                break;
            case BTN_CALENDAR_IDX:
                fragment = new CalendarFragment();
                btnCalendarActive.setVisibility(View.VISIBLE);
                break;
            case BTN_PATIENTS_IDX:
                fragment = new PatientsFragment();
                btnPatientsActive.setVisibility(View.VISIBLE);
                break;
            case BTN_SETTINGS_IDX:
                fragment = new SettingsFragment();
                btnSettingsActive.setVisibility(View.VISIBLE);
                break;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace removes whatever is in the container, including a task editor, and this change
        // is not added to the back stack.
        ft.replace(R.id.container, fragment, "TAG_" + idx);
        ft.commit();
        // Runs the commit immediately, so a quick second tap already finds the new fragment by its
        // tag.
        getFragmentManager().executePendingTransactions();
    }

    /**
     * The banner is built in code, added to ads_layout, and then loaded with a default request.
     */
    public void initAdMob() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);

        // adds ad banner
        FrameLayout layout = findViewById(R.id.ads_layout);
        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }

    /**
     * Registered in onCreate; back stack changes need no action here.
     */
    @Override
    public void onBackStackChanged() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes the ids as the arguments "task_id" and "patient_id"; addToBackStack makes Back return
     * to the fragment that was shown before.
     */
    public void openTaskFragment(int id, int pid) {
        Fragment taskFragment = new AddTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("task_id", id);
        bundle.putInt("patient_id", pid);
        taskFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, taskFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Returns 0 when storage is not mounted or creation fails, 1 when the folder was created, and
     * 2 when it already exists.
     */
    public static int mkFolder(String name, Activity ctx) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Log.d("myAppName", "Error: external storage is unavailable");
            return 0;
        }
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Log.d("myAppName", "Error: external storage is read only.");
            return 0;
        }
        Log.d("myAppName", "External storage is not read only or unavailable");
        // check the write permission
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("myAppName", "permission:WRITE_EXTERNAL_STORAGE: NOT granted!");
            if (!ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //request permission
                ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        // A child given as "/dentist/" still resolves under the Downloads folder, because File
        // joins the parent and child paths.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        boolean success = false;
        if (folder.exists()) {
            Log.d("myAppName", "folder exist:" + folder.toString());
            return 2;
        } else {
            try {
                // mkdir creates only the last level, so the Downloads folder must already exist.
                success = folder.mkdir();
                if (success) {
                    Log.d("myAppName", "folder created:" + folder.toString());
                    return 1;
                } else {
                    Log.d("myAppName", "creat folder fails:" + folder.toString());
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }
}
