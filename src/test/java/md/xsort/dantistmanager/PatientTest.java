/*
 * Drives the patient screen through MainActivity. Saving needs a name, inserts a patient once and
 * then updates the same row. Editing from the list fills the form, and the call and email buttons
 * work from the form's current text. The tooth chart highlights treated teeth, and a tap reaches
 * the fragment on the WebView's bridge thread. The history splits tasks around today, and deletion
 * asks two questions. Image picks go through the GalleryProvider registered before each test.
 */
package md.xsort.dantistmanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.FutureTask;

import helpers.Helper;
import models.Patient;
import models.Photo;
import models.Task;

import static md.xsort.dantistmanager.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientTest {

    @Before
    public void gallery() {
        // Every test may pick images, so the fake gallery is registered before each one.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
    }

    @Test
    public void addPatientNeedsANameThenInsertsOnceAndUpdatesTheSameRow() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.mainPageAddPatientBtn);
        // Saving without a name toasts, inserts nothing, and keeps the additional section hidden.
        click(activity, R.id.saveBtn);
        assertEquals("Enter the name", toast());
        assertEquals(0, db().getNumberOfPatients());
        assertEquals(View.GONE, activity.findViewById(R.id.additionalLayout).getVisibility());

        setText(activity, R.id.editName, "Ann Lee");
        ((Spinner) activity.findViewById(R.id.sexSpinner)).setSelection(1);
        setText(activity, R.id.editPhone, "555");
        setText(activity, R.id.editEmail, "ann@example.com");
        setText(activity, R.id.editPatientComments, "allergic");
        click(activity, R.id.birthDateField);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May; the field shows 06.05.1990 and the
        // database stores 1990-05-06.
        dialog.updateDate(1990, 4, 6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("06.05.1990", text(activity, R.id.birthDateField));
        click(activity, R.id.avatarImageView);
        Uri avatar = GalleryProvider.image("avatar.png", 4, 4);
        pick(activity, avatar);
        // A pick that is no local file has no path and keeps the avatar.
        click(activity, R.id.avatarImageView);
        pick(activity, Uri.parse("content://gallery/image"));
        click(activity, R.id.saveBtn);

        assertEquals("Saved", toast());
        // The additional section appears only after the first successful save.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.additionalLayout).getVisibility());
        Patient patient = db().getAllPatients(0, "").get(0);
        assertEquals("Ann Lee", patient.getName());
        assertEquals(1, patient.getSex());
        assertEquals("555", patient.getPhone());
        assertEquals("ann@example.com", patient.getEmail());
        assertEquals("allergic", patient.getComments());
        assertEquals("1990-05-06", patient.getBirthdate());
        // The avatar is stored as the file path that the gallery's DATA column gave back.
        assertEquals(avatar.getQueryParameter("path"), patient.getAvatar());

        // A second save from the same screen must update that row instead of inserting a new one,
        // so the count stays at 1.
        setText(activity, R.id.editName, "Ann Smith");
        click(activity, R.id.saveBtn);
        assertEquals(1, db().getNumberOfPatients());
        assertEquals("Ann Smith", db().getPatient(patient.getId()).getName());
    }

    @Test
    public void editPatientFromTheListFillsTheFieldsAndSaveUpdates() throws Exception {
        int id = addPatient("Bob Stone", "777", "bob@example.com");
        MainActivity activity = start();
        openPatient(activity, id);
        assertEquals("Bob Stone", text(activity, R.id.editName));
        assertEquals("777", text(activity, R.id.editPhone));
        assertEquals("bob@example.com", text(activity, R.id.editEmail));
        // The photo count starts at zero for a patient with no photos.
        assertEquals("Photos (0)", text(activity, R.id.tvPatientPhotos));
        setText(activity, R.id.editPhone, "778");
        click(activity, R.id.saveBtn);
        assertEquals("778", db().getPatient(id).getPhone());
        assertEquals(1, db().getNumberOfPatients());
    }

    @Test
    public void callAndEmailStartTheirIntentsOrToastWhenEmpty() throws Exception {
        MainActivity activity = start();
        openPatient(activity, addPatient("Ann Lee", "555", "ann@example.com"));
        click(activity, R.id.callBtn);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555", dial.getDataString());
        click(activity, R.id.emailBtn);
        // Email also goes through a chooser; the address is passed as a one-element EXTRA_EMAIL
        // array.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The fields are cleared without saving, and the buttons must still refuse, so they read
        // the form's text rather than the stored row.
        setText(activity, R.id.editPhone, "");
        setText(activity, R.id.editEmail, "");
        click(activity, R.id.callBtn);
        assertEquals("No phone number", toast());
        click(activity, R.id.emailBtn);
        assertEquals("No email", toast());
        // Neither refusal may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void toothChartMarksTreatedTeethAndATapListsThatToothsTasks() throws Exception {
        // Ann's tooth 12 is on the first two tasks, and Bob's tooth 12 task must not appear in
        // Ann's list.
        int ann = addPatient("Ann Lee", "", "");
        int first = addTask(ann, "2024-01-10", "10:00", 2, 11, 12);
        int second = addTask(ann, "2024-02-10", "10:00", 3, 12);
        addTask(ann, "2024-03-10", "10:00", 1, 21);
        addTask(addPatient("Bob Stone", "", ""), "2024-01-11", "10:00", 5, 12);
        MainActivity activity = start();
        openPatient(activity, ann);

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/svg/teeth5.svg", shadowOf(webView).getLastLoadedUrl());
        // onPageFinished is fired by hand; it must push Ann's distinct teeth, sorted as
        // "11,12,21", into the page's setTeethSelected.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/svg/teeth5.svg");
        assertEquals("javascript:setTeethSelected('11,12,21')", shadowOf(webView).getLastLoadedUrl());

        // The page calls in on the WebView's bridge thread.
        AddPatientFragment.WebAppInterface page = (AddPatientFragment.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // getTasks is called from its own thread as the page would, and the test waits for it.
        // idle() then runs the dialog work that was posted to the main looper.
        FutureTask<Void> tap = new FutureTask<>(() -> page.getTasks("12"), null);
        new Thread(tap).start();
        tap.get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tooth 12", shadowOf(dialog).getTitle().toString());
        // Two of Ann's tasks have tooth 12, listed in date order, so the first item is the January
        // task.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals(first, ((Task) dialog.getListView().getAdapter().getItem(0)).getId());
        // Item 1 opens the February task as an existing one, so the new-task label is hidden and
        // the date field shows that date.
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tvNewTask).getVisibility());
        assertEquals(Helper.formatDate(Helper.parseDate("2024-02-10")), text(activity, R.id.dateField));
        assertEquals(second, db().getPatientToothTasks(ann, 12).get(1).getId());
    }

    @Test
    public void historySplitsTasksAroundTodayByWholeDateAndOpensTheTask() throws Exception {
        // Offsets of 360 days keep both dates within a year of today in either direction.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.DATE, -360);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.DATE, 360);
        int ann = addPatient("Ann Lee", "", "");
        int future = addTask(ann, Helper.formatIsoDate(nextYear), "10:00", 2, 11);
        int today = addTask(ann, Helper.formatIsoDate(Calendar.getInstance()), "10:00", 1, 11);
        int past = addTask(ann, Helper.formatIsoDate(lastYear), "10:00", 3, 11);
        MainActivity activity = start();
        openPatient(activity, ann);

        // The title starts from the earliest task's date.
        assertEquals("History from " + Helper.formatDate(lastYear), text(activity, R.id.historyTitle));
        ViewGroup rows = activity.findViewById(R.id.tasksLayout);
        // Four rows: past, today, the "Now" marker and future. Today's task sits before the marker
        // whatever its hour, because the split is by date alone.
        assertEquals(4, rows.getChildCount());
        assertEquals(past, rows.getChildAt(0).getId());
        assertEquals(today, rows.getChildAt(1).getId());
        assertEquals("Now", texts(rows.getChildAt(2)).get(0));
        assertEquals(future, rows.getChildAt(3).getId());

        // Tapping a history row opens that task with a way back to the patient.
        rows.getChildAt(3).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backToPatientBtn).getVisibility());
        assertEquals(Helper.formatDate(nextYear), text(activity, R.id.dateField));
    }

    @Test
    public void deletePatientAsksTwiceAndRemovesItsRowsAndOnYesItsPhotoFiles() throws Exception {
        // Runs twice. The first question is always confirmed; the second is answered No and then
        // Yes, which decides only whether the photo file survives.
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            int ann = addPatient("Ann Lee", "", "");
            int task = addTask(ann, "2024-01-10", "10:00", 2, 11);
            // Each pass uses its own file name, so the first pass's kept file cannot affect the
            // second.
            File photo = new File(GalleryProvider.image("photo" + answer + ".png", 4, 4).getQueryParameter("path"));
            Photo row = new Photo();
            row.setPatientId(ann);
            row.setSource(photo.getPath());
            db().insertPhoto(row);
            MainActivity activity = start();
            openPatient(activity, ann);

            click(activity, R.id.deletePatientBtn);
            // The first dialog confirms deleting the patient.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The second dialog decides whether the photo files are deleted from disk as well.
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
            idle();

            // Either answer removes the patient, its tasks, their teeth and the photo rows.
            assertEquals("Patient deleted", toast());
            assertNull(db().getPatient(ann));
            assertTrue(db().getPatientTasks(ann).isEmpty());
            assertEquals("", db().getTaskTeeth(task));
            assertTrue(db().getPatientPhotos(ann).isEmpty());
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, photo.exists());
        }
    }
}
