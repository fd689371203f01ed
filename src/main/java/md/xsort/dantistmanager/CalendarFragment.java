/*
 * Shows a month calendar with a dot on each day that has tasks, and a list under it of the chosen
 * day's tasks. Starting on today, each day tap reloads the list from the database, and each month
 * scroll updates the title. Tapping a list row opens that task through MainActivity, using the
 * task id stored as the row's view id. The add button opens an empty AddTaskFragment.
 */
package md.xsort.dantistmanager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import helpers.DatabaseHelper;
import helpers.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import models.Task;

import views.AddButtonView;

public class CalendarFragment extends Fragment {

    View.OnClickListener onTaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row's view id was set to the task id in addCustomLayout, so it is read back
            // here; 0 is passed as the second argument.
            int taskId = view.getId();
            MainActivity activity = (MainActivity) getActivity();
            activity.openTaskFragment(taskId, 0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAddTask();
        initCalendarClick();
    }

    private void initCalendarClick() {
        CompactCalendarView compactCalendarView = getActivity().findViewById(R.id.calendarView);

        // Makes the calendar grid start weeks on Monday instead of the locale default.
        compactCalendarView.setFirstDayOfWeek(Calendar.MONDAY);

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        ArrayList<Task> tasksList = dbHelper.getAllTasks(true);
        dbHelper.closeDB();

        // Each task adds a white event marker on its date, so a day with several tasks gets
        // several markers.
        for (Task task: tasksList) {
            Event event = new Event(ContextCompat.getColor(getActivity(), android.R.color.white), task.getDateObject().getTimeInMillis());
            compactCalendarView.addEvent(event);
        }

        showTasks(new Date());

        updateCalendarTitle(new Date());

        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                showTasks(dateClicked);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                updateCalendarTitle(firstDayOfNewMonth);
            }
        });
    }

    private void updateCalendarTitle(Date date) {
        // Builds the title from the full month name and the four-digit year; the UK locale keeps
        // month names in English.
        String title = String.format(Locale.UK, "%1$tB %1$tY", date);
        TextView calendarTitle = getActivity().findViewById(R.id.calendarTitle);
        calendarTitle.setText(title);
    }

    private void showTasks(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Builds a zero-padded year-month-day key, the format that getDayTasks is queried with.
        String dateStr = String.format(Locale.UK, "%1$tY-%1$tm-%1$td", cal);
        DatabaseHelper dbHelper  = new DatabaseHelper(getActivity());
        ArrayList<Task> tasksList = dbHelper.getDayTasks(dateStr);
        dbHelper.closeDB();
        LinearLayout tasksLayout = getActivity().findViewById(R.id.tasksLayout);
        // Clears the previous day's rows so that taps on different days do not stack their lists.
        if (tasksLayout.getChildCount() > 0)
            tasksLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int taskCount = 0;
        TextView textHeader = (TextView) inflater.inflate(R.layout.task_list_header, tasksLayout, false);
        textHeader.setText(Helper.formatDate(cal));
        tasksLayout.addView(textHeader);
        for (Task task: tasksList) {
            addCustomLayout(task, tasksLayout);
            taskCount++;
        }
        // When a day has no tasks, a single placeholder row with its colour icon hidden shows the
        // no-tasks text instead of an empty list.
        if (taskCount == 0){
            LinearLayout l = (LinearLayout) inflater.inflate(R.layout.task_list_item, tasksLayout, false);
            ImageView imageView = l.findViewById(R.id.imageView);
            imageView.setVisibility(View.GONE);
            TextView textView = l.findViewById(R.id.textView);
            textView.setAllCaps(true);
            textView.setText(getString(R.string.no_tasks));
            tasksLayout.addView(l);
        }
    }

    private void addCustomLayout(Task task, LinearLayout tasksLayout)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout l = (LinearLayout) inflater.inflate(R.layout.task_list_item, tasksLayout, false);
        ImageView imageView = l.findViewById(R.id.imageView);
        TextView textView = l.findViewById(R.id.textView);

        // The row text is the start time, the patient name and the procedure type name, and the
        // colour bar below uses the same type.
        String taskName = task.getTimeFrom() + " " + task.getPatientName() + " - " + Helper.getProcedureTypeName(getActivity(), task.getType());

        imageView.setBackgroundColor(Helper.getProcedureTypeColor(getActivity(), task.getType()));
        textView.setText(taskName);

        // The id stored here is read by onTaskClickListener to know which task to open.
        l.setId(task.getId());
        l.setOnClickListener(onTaskClickListener);

        tasksLayout.addView(l);
    }

    private void initAddTask() {
        AddButtonView calendarAddTaskBtn = getActivity().findViewById(R.id.calendarAddTaskBtn);
        calendarAddTaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created with no arguments, so AddTaskFragment reads taskId as 0 and opens in
                // new-task mode.
                Fragment newFragment = new AddTaskFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, newFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }
}
