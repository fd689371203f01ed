/*
 * Shows one patient's form for creating or editing a record, with the record's id taken from the
 * fragment arguments, where 0 means a new patient. onViewCreated wires everything in a fixed
 * order, and the shared patientId field is read at click time by the photo, task, export and
 * delete actions. Saving copies every widget into a Patient that DatabaseHelper inserts or
 * updates, and the first insert stores the new id back into patientId. A WebView shows an SVG
 * tooth chart whose script calls back through a JavaScript bridge to list a tooth's tasks in a
 * dialog. The task history is built as rows split around a "now" delimiter.
 */
package md.xsort.dantistmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import helpers.DatabaseHelper;
import helpers.FixedHoloDatePickerDialog;
import helpers.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import models.Patient;
import models.Photo;
import models.Task;

import views.AddButtonView;

public class AddPatientFragment extends Fragment {

    /**
     * Global vars
     */
    private int patientId = 0;
    /**
     * Stays null until a stored birthdate is loaded or the user picks a date, so savePatient can
     * pass null to setCalendarBirthdate.
     */
    private Calendar selectedBirthdate = null;
    /**
     * Request code for the gallery pick; onActivityResult only handles results that carry this
     * code.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Set only by updateAvatarImage when the image file exists, and written as the avatar on every
     * save. If an edited patient's stored avatar file is gone, the next save stores "".
     */
    String currentAvatarPath = "";

    /**
     * The selected position is stored as the sex value and restored with setSelection, so the
     * order of the spinner items defines the stored numbers.
     */
    Spinner sexSpinner;
    EditText editName;
    EditText editPhone;
    EditText editEmail;
    EditText editComments;
    TextView birthDateField;

    ImageView avatarImageView;

    /**
     * Holds the panels that need a saved patient (photos, tasks, history, export, delete);
     * toggleViewsVisibility hides it while patientId is 0.
     */
    LinearLayout additionalLayout;

    /**
     * Views are looked up through getActivity().findViewById, so this work waits until
     * onCreateView has inflated the layout and it is attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        /**
         * Init vars
         */
        Bundle args = getArguments();
        if (args != null) {
            // With no "patient_id" argument the id stays 0 and the form opens empty for a new
            // patient.
            patientId = args.getInt("patient_id", 0);
        }

        // Must run first: it assigns additionalLayout and avatarImageView, which
        // toggleViewsVisibility and initAvatarImageView use, and it fills the form from the
        // database.
        initCommonViews();
        initSaveBtn();
        toggleViewsVisibility();
        initPhotosBtn();
        initAvatarImageView();
        // The chart, history and photo count are read once here, even for id 0. After the first
        // save only visibility is refreshed, though click handlers pick up the new id.
        initWebView();
        initAddTask();
        initHistory();
        initExportToFileBtn();
        initExportToEmailBtn();
        initDeleteBtn();
    }

    /**
     * Makes sure the export folder exists, writes the patient's file through ExportImportPatient
     * and shows the returned path in a long toast.
     */
    private void initExportToFileBtn() {
        LinearLayout exportToFileBtn = getActivity().findViewById(R.id.exportToFileBtn);
        exportToFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.mkFolder(ExportImportPatient.DENTIST_FOLDER, getActivity());

                String path = ExportImportPatient.exportToFile(getActivity(), patientId);

                Toast.makeText(getActivity(), getString(R.string.saved_to, path), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Exports the same file as the file button, then shares it with a mail app through a content
     * URI instead of a raw path.
     */
    private void initExportToEmailBtn() {

        LinearLayout exportToEmailBtn = getActivity().findViewById(R.id.exportToEmailBtn);
        exportToEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.mkFolder(ExportImportPatient.DENTIST_FOLDER, getActivity());

                String path = ExportImportPatient.exportToFile(getActivity(), patientId);

                File file = new File(path);

                // FileProvider only resolves this authority if it matches a provider declared in
                // the manifest, and the file must lie under one of that provider's configured
                // paths.
                Uri myUri = FileProvider.getUriForFile(getActivity(), "md.xsort.dantistmanager.provider", file);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("vnd.android.cursor.dir/email");
                share.putExtra(Intent.EXTRA_STREAM, myUri);

                // The id is zero-padded to five digits, so patient 42 gives "… Export 00042"; the
                // fixed locale keeps the digits ASCII.
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Export " + String.format(Locale.UK, "%05d", patientId));

                DatabaseHelper db = new DatabaseHelper(getActivity());
                // Read fresh from the database so the mail body carries the stored name, not
                // unsaved edits in the form.
                Patient patient = db.getPatient(patientId);
                db.closeDB();

                share.putExtra(Intent.EXTRA_TEXT, patient.getName());

                startActivity(Intent.createChooser(share, getString(R.string.send_email)));

            }

        });

    }

    /**
     * Opens PhotosFragment for this patient in the shared container and adds the step to the back
     * stack, so Back returns here. The label shows how many photos the database holds at setup
     * time.
     */
    private void initPhotosBtn() {

        LinearLayout photosBtn = getActivity().findViewById(R.id.photosBtn);
        photosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotosFragment newFragment = new PhotosFragment();

                Bundle args = new Bundle();
                args.putInt("patient_id", patientId);
                newFragment.setArguments(args);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        TextView tvPatientPhotos = getActivity().findViewById(R.id.tvPatientPhotos);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        ArrayList<Photo> photos = db.getPatientPhotos(patientId);
        db.closeDB();

        tvPatientPhotos.setText(getString(R.string.photos, photos.size()));

    }

    /**
     * Tapping the avatar opens the gallery; the chosen image comes back through onActivityResult
     * under RESULT_LOAD_IMAGE.
     */
    private void initAvatarImageView() {

        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // Started from the fragment, not the activity, so the result is delivered to this
                // fragment's onActivityResult.
                startActivityForResult(intent, RESULT_LOAD_IMAGE);
            }
        });

    }

    /**
     * Called at setup and again after each save, so the extra panels appear once a new patient's
     * first insert gives it an id.
     */
    private void toggleViewsVisibility() {
        if(patientId == 0) {
            additionalLayout.setVisibility(View.GONE);
        } else {
            additionalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the form widgets, attaches the birthdate picker and the call and mail buttons, and,
     * for an existing patient, copies the stored record into the form.
     */
    private void initCommonViews() {
        editName = getActivity().findViewById(R.id.editName);
        editPhone = getActivity().findViewById(R.id.editPhone);
        editEmail = getActivity().findViewById(R.id.editEmail);
        editComments = getActivity().findViewById(R.id.editPatientComments);

        sexSpinner = getActivity().findViewById(R.id.sexSpinner);

        additionalLayout = getActivity().findViewById(R.id.additionalLayout);

        birthDateField = getActivity().findViewById(R.id.birthDateField);

        avatarImageView = getActivity().findViewById(R.id.avatarImageView);

        birthDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();

                // With a saved date, the picker opens on it. Otherwise it opens on 1 Jan 1985.
                if(selectedBirthdate != null)
                    cal = selectedBirthdate;
                else
                    cal.set(1985, Calendar.JANUARY, 1);

                ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);

                // The picker takes Calendar's zero-based month and reports its choice to
                // datePickerListener. It only reads cal, so a saved date that cal now points to is
                // not changed here.
                DatePickerDialog dpd = new FixedHoloDatePickerDialog(ctw,
                        datePickerListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                dpd.show();

            }
        });

        TextView callBtn = getActivity().findViewById(R.id.callBtn);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editPhone.getText().toString();
                // Only an empty field is refused; any other text, blanks included, is handed to
                // the dialer.
                if (phone.equals("")) {
                    Toast.makeText(getActivity(), R.string.not_selected_phone, Toast.LENGTH_SHORT).show();
                } else {
                    call(phone);
                }
            }
        });

        TextView mailBtn = getActivity().findViewById(R.id.emailBtn);
        mailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = editEmail.getText().toString();
                if(email.equals("")) {
                    Toast.makeText(getActivity(), R.string.not_selected_email, Toast.LENGTH_SHORT).show();
                } else {
                    mail(email);
                }
            }
        });

        // Only a saved patient has a record to load; a new form keeps its layout defaults.
        if(patientId != 0){
            DatabaseHelper db = new DatabaseHelper(getActivity());
            Patient patient = db.getPatient(patientId);
            db.closeDB();

            editName.setText(patient.getName());
            sexSpinner.setSelection(patient.getSex());
            editPhone.setText(patient.getPhone());
            editEmail.setText(patient.getEmail());
            // A null date leaves the field's default text and keeps the picker's 1985 default.
            selectedBirthdate = patient.getBirthdayObject();
            if(selectedBirthdate != null)
                birthDateField.setText(Helper.formatBirthdate(selectedBirthdate));

            editComments.setText(patient.getComments());

            // A non-null path still shows nothing if the file is missing, since updateAvatarImage
            // checks that it exists.
            if(patient.getAvatar() != null){
                updateAvatarImage(patient.getAvatar());
            }

        }

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user, so no call permission is used.
     */
    private void call(String phone) {

        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse("tel:" + phone));
        startActivity(phoneIntent);

    }

    /**
     * Targets mail apps through the message/rfc822 type. EXTRA_EMAIL takes an array of addresses,
     * and a missing handler is reported with a toast instead of a crash.
     */
    private void mail(String email) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        try {
            startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.no_email_clients, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saving requires a non-empty name; the keyboard is hidden first so the toast and any newly
     * shown panels aren't covered.
     */
    private void initSaveBtn() {
        AddButtonView saveBtn = getActivity().findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editName.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), R.string.not_selected_name, Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    savePatient();
                }
            }
        });
    }

    /**
     * Builds a fresh Patient from every widget and the shared birthdate and avatar fields. The
     * first save inserts it and keeps the returned row id, so later saves update that row.
     */
    private void savePatient() {

        DatabaseHelper db = new DatabaseHelper(getActivity());

        Patient patient = new Patient();
        patient.setCalendarBirthdate(selectedBirthdate);
        patient.setSex(sexSpinner.getSelectedItemPosition());
        patient.setName(String.valueOf(editName.getText()));
        patient.setPhone(String.valueOf(editPhone.getText()));
        patient.setEmail(String.valueOf(editEmail.getText()));
        patient.setComments(editComments.getText().toString());
        patient.setAvatar(currentAvatarPath);

        if (patientId == 0) {
            // The insert returns a long row id, narrowed to int to match patientId and the ids
            // passed to other fragments.
            patientId = (int) db.insertPatient(patient);
        } else {
            patient.setId(patientId);
            db.updatePatient(patient);
        }

        db.closeDB();

        toggleViewsVisibility();

        Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();

    }

    /**
     * Inflated without attaching, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_patient, container, false);
    }

    /**
     * Builds a new Calendar rather than editing the old one; it starts from the current moment, so
     * the pick's time of day stays in it. Picking 5 March 1990 stores year 1990, month 2 and day
     * 5.
     */
    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            selectedBirthdate = Calendar.getInstance();

            selectedBirthdate.set(Calendar.YEAR, selectedYear);
            selectedBirthdate.set(Calendar.MONTH, selectedMonth);
            selectedBirthdate.set(Calendar.DAY_OF_MONTH, selectedDay);

            birthDateField.setText(Helper.formatBirthdate(selectedBirthdate));

        }
    };

    /**
     * Handles only a successful gallery pick that returned data. The picked content URI is queried
     * for the MediaStore DATA column to get a file path that BitmapFactory can decode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // A provider without that column yields index -1, which becomes a null path.
            String picturePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
            cursor.close();

            // A pick that is no local file has no path and leaves the avatar as it was.
            if (picturePath != null)
                updateAvatarImage(picturePath);
        }
    }

    /**
     * Shows the picture and records its path only if the file exists; otherwise the image view and
     * currentAvatarPath keep their old values. The whole file is decoded at full size.
     */
    private void updateAvatarImage(String picturePath) {

        File image = new File(picturePath);
        if(image.exists()) {
            avatarImageView.setImageBitmap(BitmapFactory.decodeFile(picturePath));
            avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            currentAvatarPath = picturePath;
        }

    }

    /**
     * WebView
     */

    private void initWebView() {

        // Loads the bundled tooth chart, then marks this patient's teeth once the page is ready,
        // and lets the page call back for a tooth's tasks.
        final WebView webView = getActivity().findViewById(R.id.webView);
        // JavaScript has to be on for both the javascript: calls below and the "Android" bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setBuiltInZoomControls(false);
        // Page scripts reach WebAppInterface as window.Android; only its @JavascriptInterface
        // methods can be called from there.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");

        webView.loadUrl("file:///android_asset/svg/teeth5.svg");

        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Read before the page loads and captured as final, so onPageFinished can pass it without
        // touching the database again.
        final String teeth = db.getPatientTeeth(patientId);
        db.closeDB();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // These calls must wait for onPageFinished, since the page's functions don't exist
                // earlier. The mode is set before the teeth are marked. The teeth string is placed
                // between single quotes, so it is expected to hold no quote character.
                webView.loadUrl("javascript:setAction('patient')");
                webView.loadUrl("javascript:setTeethSelected('" + teeth + "')");
            }
        });
    }

    public class WebAppInterface {
        @JavascriptInterface
        public void getTasks(final String toothNr) {

            DatabaseHelper db = new DatabaseHelper(getActivity());
            // toothNr arrives from the page as text and must be a plain decimal number, or
            // parseInt throws on the bridge thread.
            final ArrayList<Task> tasks = db.getPatientToothTasks(patientId, Integer.parseInt(toothNr));
            db.closeDB();

            // The page calls in on the WebView's bridge thread; the dialog is shown on the main one.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showListDialog(toothNr, tasks);
                }
            });

        }
    }

    /**
     * Lists the tooth's tasks as rows showing date, procedure colour and procedure name. Tapping a
     * row opens that task through MainActivity, and Cancel only closes the dialog.
     */
    public void showListDialog(String toothNr, final ArrayList<Task> tasks) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.tooth_nr, toothNr));

        ArrayAdapter<Task> arrayAdapter = new ArrayAdapter<Task>(getActivity(), R.layout.task_list_item2, tasks) {

            class ViewHolder {
                TextView title;
                ImageView image;
                TextView manipulation;
            }

            // One holder field shared by all rows; each getView call assigns it before use, so it
            // never carries data from one row to another.
            ViewHolder holder;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Recycled rows reuse the holder stored in their tag, so findViewById runs once
                // per created row.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.task_list_item2, null);
                    holder = new ViewHolder();
                    holder.title = convertView.findViewById(R.id.textView);
                    holder.image = convertView.findViewById(R.id.imageView);
                    holder.manipulation = convertView.findViewById(R.id.tvManipulation);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.title.setText(tasks.get(position).getFormattedDate());
                holder.image.setBackgroundColor(Helper.getProcedureTypeColor(getActivity(), tasks.get(position).getType()));
                holder.manipulation.setText(Helper.getProcedureTypeName(getActivity(), tasks.get(position).getType()));
                holder.manipulation.setTextColor(Helper.getProcedureTypeColor(getActivity(), tasks.get(position).getType()));
                return convertView;
            }
        };

        builder.setNegativeButton(getResources().getString(R.string.cancel),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int
                            which) {
                        dialogInterface.dismiss();
                    }
                });

        // The clicked index is a position in tasks, which is the list the adapter shows.
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                int id = tasks.get(which).getId();

                // The cast requires the host activity to be MainActivity, which owns the move to
                // the task screen.
                MainActivity activity = (MainActivity) getActivity();
                activity.openTaskFragment(id, patientId);
            }
        });

        builder.show();
    }

    /**
     * Opens AddTaskFragment for this patient in the shared container, with Back returning here.
     */
    private void initAddTask() {
        AddButtonView addButtonView = getActivity().findViewById(R.id.patientAddTaskBtn);
        addButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddTaskFragment newFragment = new AddTaskFragment();

                Bundle args = new Bundle();
                args.putInt("patient_id", patientId);
                newFragment.setArguments(args);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });
    }

    /**
     * Rebuilds the task list from the database, clearing old rows first so repeated calls don't
     * duplicate them. The title takes the date of the first task as returned by getPatientTasks,
     * so that list's order decides the "history from" date.
     */
    private void initHistory() {

        DatabaseHelper db = new DatabaseHelper(getActivity());

        ArrayList<Task> tasks = db.getPatientTasks(patientId);

        db.closeDB();

        if (!tasks.isEmpty()) {
            TextView historyTitle = getActivity().findViewById(R.id.historyTitle);
            historyTitle.setText(getString(R.string.history_from, tasks.get(0).getFormattedDate()));
        }

        LinearLayout tasksLayout = getActivity().findViewById(R.id.tasksLayout);
        if (tasksLayout.getChildCount() > 0) {
            tasksLayout.removeAllViews();
        }

        // Tasks are split by their whole date: a task's date object is its midnight, so tasks
        // up to today go above the delimiter and later ones below, whatever the year.
        Calendar today = Calendar.getInstance();
        // Both passes test each task against the same today value, so each task lands on exactly
        // one side of the delimiter, in the list's own order.
        for (Task task : tasks) {
            if (task.getDateObject().after(today))
                continue;
            addCustomLayout(task, tasksLayout);
        }

        // The delimiter row marks "now": tasks above it fall on or before today, tasks below it
        // fall after.
        LinearLayout currentTimeDelimiter = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.current_time_delimiter, tasksLayout, false);
        tasksLayout.addView(currentTimeDelimiter);

        for (Task task : tasks) {
            if (!task.getDateObject().after(today))
                continue;
            addCustomLayout(task, tasksLayout);
        }

    }

    /**
     * One listener shared by all history rows: addCustomLayout sets each row's view id to its task
     * id, and that id is read back here.
     */
    View.OnClickListener onTaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int taskId = view.getId();

            MainActivity activity = (MainActivity) getActivity();
            activity.openTaskFragment(taskId, patientId);

        }
    };

    /**
     * Inflates a history row against the parent for its layout params, without attaching, then
     * adds it itself. It opens the database once per task to fetch that task's teeth, shown in
     * parentheses after the procedure name.
     */
    private void addCustomLayout(Task task, LinearLayout parent) {

        LinearLayout innerLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.task_list_item_full, parent, false);

        ImageView image = innerLayout.findViewById(R.id.imageView);
        TextView tvTask = innerLayout.findViewById(R.id.tvTaskString);
        TextView date = innerLayout.findViewById(R.id.tvDate);
        TextView tvTeeth = innerLayout.findViewById(R.id.tvTeeth);
        TextView tvComments = innerLayout.findViewById(R.id.tvComments);

        int color = Helper.getProcedureTypeColor(getActivity(), task.getType());
        image.setBackgroundColor(color);
        tvTask.setTextColor(color);

        date.setText(task.getFormattedDateTime());

        DatabaseHelper db = new DatabaseHelper(getActivity());
        String tasksTeeth = db.getTaskTeeth(task.getId());
        tvTeeth.setText(Helper.getProcedureTypeName(getActivity(), task.getType()) + "(" + tasksTeeth + ")");

        db.closeDB();

        // An empty comment hides its line instead of leaving a blank gap.
        if (task.getComments().equals("")) {
            tvComments.setVisibility(View.GONE);
        } else {
            tvComments.setText(task.getComments());
        }

        // The task id becomes the view id, which onTaskClickListener relies on to know which task
        // was tapped.
        innerLayout.setId(task.getId());
        innerLayout.setOnClickListener(onTaskClickListener);

        parent.addView(innerLayout);

    }

    /**
     * Deleting asks twice: first whether to delete the patient, then, in deletePhotosDialog,
     * whether to delete the photo files too.
     */
    private void initDeleteBtn() {

        LinearLayout deletePatientBtn = getActivity().findViewById(R.id.deletePatientBtn);
        deletePatientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.delete_patient_confirmation))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                deletePhotosDialog();

                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

    }

    /**
     * Both answers delete the patient. Yes also removes the photo files, while No leaves them on
     * storage and drops only the records.
     */
    private void deletePhotosDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.delete_patient_photos_confirmation))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Files go first because their paths are read from the photo rows that
                        // deletePatient removes.
                        deletePatientPhotos();
                        deletePatient();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePatient();
                    }
                }).show();
    }

    /**
     * Removes child rows before the patient: each task's teeth, then the tasks, the photo rows and
     * finally the patient. It then pops the back stack at once to leave the now-empty screen.
     */
    private void deletePatient() {

        DatabaseHelper db = new DatabaseHelper(getActivity());
        ArrayList<Task> tasks = db.getPatientTasks(patientId);
        for (Task t : tasks) {
            db.deleteTaskTeeth(t.getId());
        }
        db.deletePatientTasks(patientId);
        db.deletePatientPhotos(patientId);
        db.deletePatient(patientId);
        db.closeDB();

        Toast.makeText(getActivity(), R.string.patient_deleted, Toast.LENGTH_SHORT).show();

        getFragmentManager().popBackStackImmediate();

    }

    /**
     * Reads the photo paths, closes the database, then deletes each file that exists. Missing
     * files are skipped, and each result is only printed to standard output.
     */
    private void deletePatientPhotos() {

        DatabaseHelper db = new DatabaseHelper(getActivity());
        ArrayList<Photo> photos = db.getPatientPhotos(patientId);
        db.closeDB();
        for (Photo p : photos) {

            File file = new File(p.getSource());
            if (file.exists()) {
                if (file.delete()) {
                    System.out.println("file Deleted :" + p.getSource());
                } else {
                    System.out.println("file not Deleted :" + p.getSource());
                }
            }

        }

    }

}
