/*
 * Builds the home screen: a patient count, buttons that open the add-patient and add-task screens,
 * a banner that opens a store listing, and a task list. onViewCreated wires each piece in turn.
 * Every database read opens a DatabaseHelper, reads, and closes it at once. The task list shows
 * today's tasks first under a dated header, then the remaining tasks grouped under per-date
 * headers. Each task row carries its task id as its view id, which the shared click listener reads
 * to open that task through MainActivity.
 */
package md.xsort.dantistmanager;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import helpers.DatabaseHelper;
import helpers.Helper;

import java.util.ArrayList;
import java.util.Calendar;

import models.Task;

import views.AddButtonView;

public class MainFragment extends Fragment {

    /**
     * Shared by every task row. It relies on addCustomLayout having set the row's view id to the
     * task id, so v.getId() is the task id and not a layout resource id.
     */
    View.OnClickListener onTaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickedTaskId = v.getId();
            MainActivity activity = (MainActivity) getActivity();
            // Assumes the hosting activity is MainActivity; any other host makes this cast throw
            // ClassCastException.
            activity.openTaskFragment(clickedTaskId, 0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initNumOfPatients();
        initAddPatient();
        initAddTask();
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity()); // in order to Create DB it should be initialized!
        initTasksList();

        // init banner
        initBanner();
    }

    private void initBanner() {
        // Found through the activity, so the banner id must already be in the view tree by the
        // time onViewCreated runs.
        ImageView adBanner = getActivity().findViewById(R.id.ivBannerBtn);
        adBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.dentalillustrations"));
                startActivity(i);
            }
        });
    }

    private void initAddPatient() {
        AddButtonView addPatientBtn = getActivity().findViewById(R.id.mainPageAddPatientBtn);
        addPatientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment addPatientFragment = new AddPatientFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // replace plus addToBackStack means the back button returns to this screen, and
                // onViewCreated then runs again and rebuilds the count and the tasks.
                ft.replace(R.id.container, addPatientFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void initAddTask() {
        AddButtonView addTaskBtn = getActivity().findViewById(R.id.mainPageAddTaskBtn);
        addTaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddTaskFragment addTaskFragment = new AddTaskFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, addTaskFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    private void initNumOfPatients() {
        TextView numberOfPatientsLbl = getActivity().findViewById(R.id.tvNumOfPatients);
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        int numberOfPatients = databaseHelper.getNumberOfPatients();
        databaseHelper.closeDB();
        // The count fills the format placeholder in the num_of_patients string resource.
        numberOfPatientsLbl.setText(getString(R.string.num_of_patients, numberOfPatients));
    }

    private void initTasksList() {
        // 1. receive Tasks
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        // The list is used in the order returned, and that order decides both the row order and
        // the header grouping in step 6.
        ArrayList<Task> tasks = databaseHelper.getAllTasks(true);
        databaseHelper.closeDB();

        // 2. receive layout targeted
        LinearLayout layout = getActivity().findViewById(R.id.mainPageTasksLayout);
        if (layout.getChildCount() > 0) { // if it was created before
            layout.removeAllViews();
        }

        // 3. add today label to the listview
        Calendar today = Calendar.getInstance();
        // Inflated against the container with attachToRoot false, so the header gets the right
        // layout params but is only added by the explicit addView below.
        TextView todayTV = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.task_list_header, layout, false);
        todayTV.setText(getString(R.string.today) + " : " + Helper.formatDate(today));
        layout.addView(todayTV);

        // 4. first show tasks for today
        int todayTasksCount = 0;
        for (Task task : tasks) {
            // A task counts as today only when both the year and the day of year match, so the
            // same calendar day in another year is not treated as today.
            if (today.get(Calendar.YEAR) != task.getDateObject().get(Calendar.YEAR)
                    || today.get(Calendar.DAY_OF_YEAR) != task.getDateObject().get(Calendar.DAY_OF_YEAR)) continue;
            todayTasksCount++;
            addCustomLayout(task, layout);
        }

        // 5. if no tasks for today - show text
        if (todayTasksCount == 0) {
            // find custom view preferences
            LinearLayout customLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.task_list_item, layout, false);
            ImageView iv = customLayout.findViewById(R.id.imageView);
            iv.setVisibility(View.GONE);

            TextView tv = customLayout.findViewById(R.id.textView);
            tv.setAllCaps(true);
            tv.setText(getString(R.string.no_tasks));

            layout.addView(customLayout);
        }

        // 6. show tasks separated with header with date
        String lastDate = "";
        // Second pass over the same list, skipping exactly the tasks the first pass showed.
        for (Task task : tasks) {
            if (today.get(Calendar.YEAR) == task.getDateObject().get(Calendar.YEAR)
                    && today.get(Calendar.DAY_OF_YEAR) == task.getDateObject().get(Calendar.DAY_OF_YEAR)) continue;

            // A header is added whenever the raw date string differs from the previous task's. A
            // date therefore gets a single header only if its tasks are adjacent: dates A, A, B
            // produce headers A and B, but A, B, A produce three headers.
            if (!lastDate.equals(task.getDate())) {
                TextView newDateTV = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.task_list_header, layout, false);
                // The stored date string is parsed and reformatted so these headers use the same
                // format as the today header.
                newDateTV.setText(Helper.formatDate(Helper.parseDate(task.getDate())));
                layout.addView(newDateTV);
            }
            addCustomLayout(task, layout);
            lastDate = task.getDate();
        }
    }

    private void addCustomLayout(Task task, LinearLayout layout) {
        // find custom view
        LinearLayout customLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.task_list_item, layout, false);
        ImageView iv = customLayout.findViewById(R.id.imageView);
        TextView tv = customLayout.findViewById(R.id.textView);

        // set values
        String text = task.getTimeFrom() + " " + task.getPatientName() + " - " + Helper.getProcedureTypeName(getActivity(),task.getType());
        // Both the colour strip and the type name are derived from the task's type through Helper.
        iv.setBackgroundColor(Helper.getProcedureTypeColor(getActivity(), task.getType()));
        tv.setText(text);
        // The view id is the only link back to the task; onTaskClickListener reads it.
        customLayout.setId(task.getId());

        // add listener
        customLayout.setOnClickListener(onTaskClickListener);

        // add to listview
        layout.addView(customLayout);
    }
}
