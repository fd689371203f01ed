/*
 * Provides a single screen for creating a dental task or editing an existing one, picked by the
 * "task_id" argument, where zero means a new task. onViewCreated loads the stored task first, and
 * each init method then fills its widgets from currentTask, so that load must come before them.
 * The date, time, patient and type pickers, plus the teeth drawing in a WebView, write into shared
 * fields that the save button checks and saveTask writes to the database. After saving, it can
 * also open the device calendar to add a matching event.
 */
package md.xsort.dantistmanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import helpers.DatabaseHelper;
import helpers.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import models.Patient;
import models.Task;

public class AddTaskFragment extends Fragment {

    /**
     * Zero means a new task; any other value is the id of the task being edited, and saveTask sets
     * it after an insert.
     */
    private int taskId = 0;
    /**
     * Patient to preselect in the dropdown; it also decides whether the back-to-patient button is
     * shown.
     */
    private int patientId = 0;

    private Calendar selectedDate = null;
    private Calendar selectedTimeFrom = null;
    private Calendar selectedTimeTo = null;

    /**
     * Same order as the spinner entries, so a spinner position indexes straight into this list.
     */
    ArrayList<Patient> patientsList = null;
    /**
     * Procedure type code 1–7 from the checked box, or 0 when none is checked; the save button
     * rejects 0.
     */
    private int selectedType = 0;
    private Patient selectedPatient = null;
    /**
     * Tooth numbers as strings, filled from the database in initWebView and changed by the page's
     * JavaScript through WebAppInterface; saveTask parses each one with Integer.parseInt.
     */
    List<String> teeth = new ArrayList<>();

    private Task currentTask = null;
    TextView dateField;
    TextView timeFromField;
    TextView timeToField;
    CheckBox cbPrevention;
    CheckBox cbRestoration;
    CheckBox cbEndo;
    CheckBox cbProtetics;
    CheckBox cbRemoval;
    CheckBox cbImplantation;
    CheckBox cbSomeElse;
    EditText priceField;
    EditText editComments;

    /**
     * Registered under the JavaScript name "Android", so the SVG page can report clicks on teeth
     * back into the teeth list.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void addTooth(String tooth) {
            teeth.add(tooth);
        }

        @JavascriptInterface
        public void removeTooth(String tooth) {
            int index = teeth.indexOf(tooth);
            teeth.remove(index);
        }
    }

    /**
     * One listener is shared by all seven type checkboxes; it unchecks every box and then restores
     * only the one that fired.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            cbPrevention.setChecked(false);
            cbRestoration.setChecked(false);
            cbEndo.setChecked(false);
            cbProtetics.setChecked(false);
            cbRemoval.setChecked(false);
            cbImplantation.setChecked(false);
            cbSomeElse.setChecked(false);
            buttonView.setChecked(isChecked);
            // The box ids map to codes 1–7 in the same order that initCheckboxes uses to check a
            // box from a stored type.
            if (!isChecked)
                selectedType = 0;
            else switch (buttonView.getId()) {
                case R.id.cbPrevention:
                    selectedType = 1;
                    break;
                case R.id.cbRestoration:
                    selectedType = 2;
                    break;
                case R.id.cbEndo:
                    selectedType = 3;
                    break;
                case R.id.cbProtetics:
                    selectedType = 4;
                    break;
                case R.id.cbRemoval:
                    selectedType = 5;
                    break;
                case R.id.cbImplantation:
                    selectedType = 6;
                    break;
                case R.id.cbSomeElse:
                    selectedType = 7;
                    break;
                default:
                    selectedType = 0;
            }
        }
    };

    TimePickerDialog.OnTimeSetListener timeFromPickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            // Only the hour and minute are used later; the date part is today's and is ignored by
            // saveTask's caller and by createEvent.
            selectedTimeFrom = Calendar.getInstance();
            selectedTimeFrom.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedTimeFrom.set(Calendar.MINUTE, minute);
            timeFromField.setText(Helper.formatTime(selectedTimeFrom));
        }
    };

    TimePickerDialog.OnTimeSetListener timeToPickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            selectedTimeTo = Calendar.getInstance();
            selectedTimeTo.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedTimeTo.set(Calendar.MINUTE, minute);
            timeToField.setText(Helper.formatTime(selectedTimeTo));
        }
    };

    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month from DatePicker is zero-based, the same as Calendar.MONTH, so it is stored
            // without adjustment.
            selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.YEAR, year);
            selectedDate.set(Calendar.MONTH, month);
            selectedDate.set(Calendar.DATE, day);
            dateField.setText(Helper.formatDate(selectedDate));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_task, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            taskId = bundle.getInt("task_id", 0);
            patientId = bundle.getInt("patient_id", 0);
        }
        // In edit mode the task is loaded here, before the init calls below, because they read
        // currentTask to prefill their widgets.
        if (taskId != 0) {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            currentTask = dbHelper.getTask(taskId);
            dbHelper.closeDB();
            TextView tvNewTask = getActivity().findViewById(R.id.tvNewTask);
            tvNewTask.setVisibility(View.GONE);
        }
        // The back button appears only when a task is opened for a specific patient; it pops the
        // back stack.
        if (patientId != 0 && taskId != 0)
            initBackToPatientBtn();
        initWebView();
        initDialogs();
        initPatientsDropdown();
        initCheckboxes();
        initEditFields();
        initSaveButton();
        initDeleteBtn();
    }

    private void initBackToPatientBtn() {
        LinearLayout backToPatientBtn = getActivity().findViewById(R.id.backToPatientBtn);
        backToPatientBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        backToPatientBtn.setVisibility(View.VISIBLE);
    }

    private void initSaveButton() {
        Button saveTaskBtn = getActivity().findViewById(R.id.saveTaskBtn);
        saveTaskBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in a fixed order and stop at the first missing value, so only one
                // toast is shown per tap.
                if (selectedDate==null) {
                    Toast.makeText(getActivity(), R.string.not_selected_date, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (selectedTimeFrom==null) {
                    Toast.makeText(getActivity(), R.string.not_selected_time_from, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (selectedTimeTo==null) {
                    Toast.makeText(getActivity(), R.string.not_selected_time_to, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (selectedPatient==null) {
                    Toast.makeText(getActivity(), R.string.not_selected_patient, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (selectedType==0) {
                    Toast.makeText(getActivity(), R.string.not_selected_type, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (teeth.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.not_selected_teeth, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saving runs before the optional calendar intent, so the database row exists even
                // if the calendar app is dismissed.
                saveTask();
                CheckBox checkBoxEvent = getActivity().findViewById(R.id.checkBoxEvent);
                if (checkBoxEvent.isChecked())
                    createEvent();
                // Replaces the container with MainFragment and puts this transaction on the back
                // stack.
                Fragment newFragment = new MainFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, newFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    private void initEditFields() {
        priceField = getActivity().findViewById(R.id.priceField);
        editComments = getActivity().findViewById(R.id.editComments);
        if (currentTask != null) {
            priceField.setText(currentTask.getPrice());
            editComments.setText(currentTask.getComments());
        }
    }

    /**
     * Builds a Task from the current field values. It inserts the task when taskId is 0, otherwise
     * it updates the row, then rewrites the task's teeth rows.
     */
    private void saveTask() {
        Task task = new Task();
        task.setCalendarDate(selectedDate);
        task.setCalendarTimeFrom(selectedTimeFrom);
        task.setCalendarTimeTo(selectedTimeTo);
        task.setPatientId(selectedPatient.getId());
        task.setPrice(priceField.getText().toString());
        task.setType(selectedType);
        task.setComments(editComments.getText().toString());
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // insertTask returns a long id, which is narrowed to int and kept in taskId, so a second
        // save on the same screen updates instead of inserting again.
        if (taskId == 0)
            taskId = (int) dbHelper.insertTask(task);
        else {
            task.setId(taskId);
            dbHelper.updateTask(task);
            // The old teeth rows are removed before the loop below adds the current set back, so
            // teeth the user deselected do not remain.
            dbHelper.deleteTaskTeeth(taskId);
        }
        for (String tooth: teeth) {
            // Each tooth string must be a decimal integer, or parseInt throws
            // NumberFormatException.
            dbHelper.insertTooth(taskId, Integer.parseInt(tooth));
        }
        dbHelper.closeDB();
        Toast.makeText(getActivity(), R.string.task_saved, Toast.LENGTH_SHORT).show();
    }

    private void initCheckboxes() {
        cbPrevention = getActivity().findViewById(R.id.cbPrevention);
        cbRestoration = getActivity().findViewById(R.id.cbRestoration);
        cbEndo = getActivity().findViewById(R.id.cbEndo);
        cbProtetics = getActivity().findViewById(R.id.cbProtetics);
        cbRemoval = getActivity().findViewById(R.id.cbRemoval);
        cbImplantation = getActivity().findViewById(R.id.cbImplantation);
        cbSomeElse = getActivity().findViewById(R.id.cbSomeElse);
        // Listeners are attached before the stored type is applied below, so setChecked(true)
        // there also runs the listener and sets selectedType again.
        cbPrevention.setOnCheckedChangeListener(checkedChangeListener);
        cbRestoration.setOnCheckedChangeListener(checkedChangeListener);
        cbEndo.setOnCheckedChangeListener(checkedChangeListener);
        cbProtetics.setOnCheckedChangeListener(checkedChangeListener);
        cbRemoval.setOnCheckedChangeListener(checkedChangeListener);
        cbImplantation.setOnCheckedChangeListener(checkedChangeListener);
        cbSomeElse.setOnCheckedChangeListener(checkedChangeListener);
        if (currentTask != null) {
            // Type codes outside 1–7 match no case, so no box is checked, but selectedType still
            // holds the stored value.
            selectedType = currentTask.getType();
            switch (selectedType) {
                case 1:
                    cbPrevention.setChecked(true);
                    break;
                case 2:
                    cbRestoration.setChecked(true);
                    break;
                case 3:
                    cbEndo.setChecked(true);
                    break;
                case 4:
                    cbProtetics.setChecked(true);
                    break;
                case 5:
                    cbRemoval.setChecked(true);
                    break;
                case 6:
                    cbImplantation.setChecked(true);
                    break;
                case 7:
                    cbSomeElse.setChecked(true);
                    break;
            }
        }
    }

    private void initPatientsDropdown() {
        Spinner spinner = getActivity().findViewById(R.id.patientField);
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // The spinner position lines up with patientsList because both are built from this one
        // list in the same order.
        patientsList = dbHelper.getAllPatients(0, "");
        dbHelper.closeDB();
        List<String> patientsNameList = new ArrayList<>();
        int selectedId = 0;
        int i = 0;
        for (Patient patient: patientsList) {
            patientsNameList.add(patient.getName());
            // When editing, the spinner is disabled so the task's patient cannot change. The
            // patientId match below comes later in the loop and overrides it if both match.
            if (currentTask != null && patient.getId() == currentTask.getPatientId()) {
                spinner.setEnabled(false);
                selectedId = i;
            }
            if (patientId == patient.getId())
                selectedId = i;
            i++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_list_item, patientsNameList);
        spinner.setAdapter(dataAdapter);
        // Index 0 is already the spinner's default selection, so only other indexes need to be
        // set.
        if (selectedId != 0)
            spinner.setSelection(selectedId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // selectedPatient is filled only through this callback. With an empty patient list
                // it stays null, and the save button shows the missing-patient toast.
                selectedPatient = patientsList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void initDialogs() {
        dateField = getActivity().findViewById(R.id.dateField);
        timeFromField = getActivity().findViewById(R.id.timeFromField);
        timeToField = getActivity().findViewById(R.id.timeToField);
        if (currentTask != null) {
            selectedDate = currentTask.getDateObject();
            selectedTimeFrom = currentTask.getTimeFromObject();
            selectedTimeTo = currentTask.getTimeToObject();
            dateField.setText(Helper.formatDate(selectedDate));
            timeFromField.setText(Helper.formatTime(selectedTimeFrom));
            timeToField.setText(Helper.formatTime(selectedTimeTo));
        }
        dateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                // The picker only reads the year, month and day from c, so the stored Calendar is
                // used as-is as the starting value.
                if (selectedDate != null)
                    c = selectedDate;
                DatePickerDialog d = new DatePickerDialog(getActivity(), datePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                d.show();
            }
        });
        timeFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                if (selectedTimeFrom != null)
                    c = selectedTimeFrom;
                // The final true shows a 24-hour clock; the dialog opens at the previously chosen
                // time or at the current time.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timeFromPickerListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),true);
                timePickerDialog.show();
            }
        });
        timeToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                if (selectedTimeTo != null)
                    c = selectedTimeTo;
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timeToPickerListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),true);
                timePickerDialog.show();
            }
        });
    }

    private void initWebView() {
        final WebView webView = getActivity().findViewById(R.id.taskWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setBuiltInZoomControls(false);
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.loadUrl("file:///android_asset/svg/teeth5.svg");
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // The stored teeth come back as one comma-separated string; for example "11,21" becomes
        // the list entries "11" and "21".
        final String teeth = dbHelper.getTaskTeeth(taskId);
        dbHelper.closeDB();
        if (!teeth.equals("")) {
            this.teeth.addAll(Arrays.asList(teeth.split(",")));
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after the SVG has loaded, so the page's setTeethSelected function exists
                // when it is called with the same comma-separated string.
                webView.loadUrl("javascript:setTeethSelected('"+ teeth +"')");
            }
        });
    }

    private void createEvent() {
        Calendar beginTime = Calendar.getInstance();
        // Takes the year, month and day from selectedDate and the hour and minute from the time
        // picks. For example, a chosen day with a from-time of 09:30 gives a start on that day at
        // 09:30.
        beginTime.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE), selectedTimeFrom.get(Calendar.HOUR_OF_DAY), selectedTimeFrom.get(Calendar.MINUTE));
        Calendar endTime = Calendar.getInstance();
        endTime.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE), selectedTimeTo.get(Calendar.HOUR_OF_DAY), selectedTimeTo.get(Calendar.MINUTE));
        // ACTION_INSERT on the Events URI opens the calendar app's new-event screen prefilled with
        // these extras; the event is only created if the user saves it there.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, Helper.getProcedureTypeName(getActivity(), selectedType) + " - " + selectedPatient.getName())
                .putExtra(CalendarContract.Events.DESCRIPTION, editComments.getText().toString())
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        startActivity(intent);
    }

    private void initDeleteBtn() {
        LinearLayout deleteTaskBtn = getActivity().findViewById(R.id.deleteTaskBtn);
        // Deleting is offered only when an existing task was loaded.
        if (currentTask == null)
            deleteTaskBtn.setVisibility(View.GONE);
        else
            deleteTaskBtn.setVisibility(View.VISIBLE);
        deleteTaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.delete_task_confirmation))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteTask();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });
    }

    /**
     * Runs only after the user confirms in the dialog. It deletes the row for taskId, then leaves
     * the screen by popping the back stack.
     */
    private void deleteTask() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        dbHelper.deleteTask(taskId);
        dbHelper.closeDB();
        Toast.makeText(getActivity(), R.string.task_deleted, Toast.LENGTH_SHORT).show();
        getFragmentManager().popBackStackImmediate();
    }
}
