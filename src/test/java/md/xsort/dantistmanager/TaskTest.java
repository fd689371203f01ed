/*
 * Drives the add-task screen through its real UI under Robolectric, using AppHost to start the
 * app, seed patients and tasks, click views and read the database and the latest toast. The picker
 * helpers open a date or time dialog by clicking its field, set the value, press OK and let queued
 * work run. The save helper clicks save and checks the resulting toast, so each call checks one
 * validation message or the success text. One test adds a full task with teeth and a calendar
 * event, one walks the validation order, and one edits and then deletes a seeded task.
 */
package md.xsort.dantistmanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import helpers.Helper;
import models.Task;

import static md.xsort.dantistmanager.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /**
     * Month is zero-based as in DatePickerDialog, so (2030, 0, 2) is later read back from the task
     * as "2030-01-02".
     */
    private static void pickDate(MainActivity activity, int year, int month, int day) {
        click(activity, R.id.dateField);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(MainActivity activity, int field, int hour, int minute) {
        click(activity, field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Only the most recent toast is compared, so each click is checked against the single message
     * it produced.
     */
    private static void save(MainActivity activity, String toast) {
        click(activity, R.id.saveTaskBtn);
        assertEquals(toast, toast());
    }

    @Test
    public void addTaskSavesItsFieldsAndTeethFiresTheCalendarEventAndGoesHome() throws Exception {
        addPatient("Ann Lee", "", "");
        int bob = addPatient("Bob Stone", "", "");
        MainActivity activity = start();
        click(activity, R.id.mainPageAddTaskBtn);
        pickDate(activity, 2030, 0, 2);
        pickTime(activity, R.id.timeFromField, 9, 30);
        pickTime(activity, R.id.timeToField, 10, 15);
        ((Spinner) activity.findViewById(R.id.patientField)).setSelection(1);
        idle();
        // Date, both times and the patient are set, so the first thing still missing is the
        // procedure.
        save(activity, "Choose the procedure");

        CheckBox endo = activity.findViewById(R.id.cbEndo);
        CheckBox implantation = activity.findViewById(R.id.cbImplantation);
        endo.setChecked(true);
        implantation.setChecked(true);
        // Checking implantation after endo leaves endo unchecked, so the procedure boxes behave as
        // a single choice.
        assertFalse(endo.isChecked());
        implantation.setChecked(false);
        // With no procedure box checked, save asks for the procedure again rather than moving on
        // to the teeth.
        save(activity, "Choose the procedure");
        implantation.setChecked(true);
        save(activity, "Choose the teeth");

        WebView chart = activity.findViewById(R.id.taskWebView);
        // Finishing the chart page by hand makes the fragment push the current tooth selection,
        // empty so far, into the page through a javascript: URL.
        shadowOf(chart).getWebViewClient().onPageFinished(chart, "file:///android_asset/svg/teeth5.svg");
        assertEquals("javascript:setTeethSelected('')", shadowOf(chart).getLastLoadedUrl());
        // The bridge the chart page calls under the name "Android"; adding 11, 21 and 12 and then
        // removing 21 leaves 11 and 12, stored as "11,12".
        AddTaskFragment.WebAppInterface page = (AddTaskFragment.WebAppInterface) shadowOf(chart).getJavascriptInterface("Android");
        page.addTooth("11");
        page.addTooth("21");
        page.addTooth("12");
        page.removeTooth("21");
        setText(activity, R.id.priceField, "120");
        setText(activity, R.id.editComments, "crown");
        ((CheckBox) activity.findViewById(R.id.checkBoxEvent)).setChecked(true);
        save(activity, "Task saved");

        Task task = db().getAllTasks(true).get(0);
        assertEquals("2030-01-02", task.getDate());
        assertEquals("09:30", task.getTimeFrom());
        assertEquals("10:15", task.getTimeTo());
        assertEquals(bob, task.getPatientId());
        assertEquals(6, task.getType());
        assertEquals("120", task.getPrice());
        assertEquals("crown", task.getComments());
        assertEquals("11,12", db().getTaskTeeth(task.getId()));
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        // The event title joins the procedure label and the patient name: "Implantation - Bob
        // Stone".
        assertEquals("Implantation - Bob Stone", event.getStringExtra(CalendarContract.Events.TITLE));
        // Finding a home screen view shows that a successful save returned to the home screen.
        assertNotNull(activity.findViewById(R.id.tvNumOfPatients));
    }

    @Test
    public void saveAsksForTheDateTimesAndPatientInTurn() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.mainPageAddTaskBtn);
        save(activity, "Choose the date");
        pickDate(activity, 2030, 0, 2);
        save(activity, "Choose the start time");
        pickTime(activity, R.id.timeFromField, 9, 30);
        save(activity, "Choose the end time");
        pickTime(activity, R.id.timeToField, 10, 15);
        save(activity, "Choose the patient");
        assertTrue(db().getAllTasks(true).isEmpty());
    }

    @Test
    public void taskOpenedFromHomeIsFilledWithItsPatientLockedThenUpdatedAndDeleted() throws Exception {
        addPatient("Adam Bell", "", "");
        int ann = addPatient("Ann Lee", "", "");
        int id = addTask(ann, "2030-01-02", "09:30", 3, 11, 12);
        MainActivity activity = start();
        // The row for a task in the home list uses the task id as its view id, so it can be found
        // and clicked directly.
        activity.findViewById(R.id.mainPageTasksLayout).findViewById(id).performClick();
        idle();

        assertEquals(View.GONE, activity.findViewById(R.id.tvNewTask).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.backToPatientBtn).getVisibility());
        assertEquals(Helper.formatDate(Helper.parseDate("2030-01-02")), text(activity, R.id.dateField));
        assertEquals("09:30", text(activity, R.id.timeFromField));
        Spinner patient = activity.findViewById(R.id.patientField);
        // The patient spinner is disabled for an existing task, so updating keeps its patient.
        assertFalse(patient.isEnabled());
        assertEquals("Ann Lee", patient.getSelectedItem());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbEndo)).isChecked());
        assertEquals("100", text(activity, R.id.priceField));
        setText(activity, R.id.priceField, "150");
        save(activity, "Task saved");
        Task task = db().getTask(id);
        assertEquals("150", task.getPrice());
        assertEquals(ann, task.getPatientId());
        assertEquals("11,12", db().getTaskTeeth(id));
        // Saving an opened task updates it in place and adds no second row.
        assertEquals(1, db().getAllTasks(true).size());

        activity.findViewById(R.id.mainPageTasksLayout).findViewById(id).performClick();
        idle();
        click(activity, R.id.deleteTaskBtn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Task deleted", toast());
        assertNull(db().getTask(id));
        // Deleting the task also removes its teeth, which then read back as an empty string.
        assertEquals("", db().getTaskTeeth(id));
    }
}
