/*
 * Drives the calendar tab end to end under Robolectric. It seeds two patients with tasks on one
 * day of this month, starts the app, and checks the month title, the day's events, today's empty
 * list and the tapped day's list sorted by time. It then opens a task from that list and pages to
 * the next month to reach the new task form.
 */
package md.xsort.dantistmanager;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import helpers.Helper;

import static md.xsort.dantistmanager.AppHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Taps the cell of day in the shown month: weeks start on Monday, below the title and
     * weekday rows.
     */
    private static void tapDay(CompactCalendarView view, Calendar day) {
        Calendar first = Calendar.getInstance();
        first.setTime(view.getFirstDayOfCurrentMonth());
        // Leading blanks count the weekdays from Monday to the first of the month. A month
        // starting on Wednesday gives (4 - 2 + 7) % 7 = 2, so day 10 is cell 11, which is column 4
        // of row 1.
        int cell = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        // The 0.5 aims at the middle of the cell rather than its edge.
        float x = (cell % 7 + 0.5f) * view.getWidth() / 7;
        float y = (cell / 7 + 2.5f) * view.getHeightPerDay();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart make one tap on the day cell.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void calendarMarksTasksListsATappedDaysTasksAndTitlesTheMonth() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        // This is always a different day of this month: 5 gives 6, 28 gives 1 and 31 gives 4. The
        // result never exceeds 28, so the day exists in every month.
        day.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) % 28 + 1);
        int ann = addPatient("Ann Lee", "", "");
        int task = addTask(ann, Helper.formatIsoDate(day), "10:00", 2, 11);
        addTask(addPatient("Bob Stone", "", ""), Helper.formatIsoDate(day), "09:00", 4, 12);
        MainActivity activity = start();
        click(activity, R.id.btnCalendar);

        CompactCalendarView calendar = activity.findViewById(R.id.calendarView);
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.UK).format(today.getTime()), text(activity, R.id.calendarTitle));
        assertEquals(2, calendar.getEvents(day.getTime()).size());
        // Before any tap the list shows today, which has no tasks because the seeded day is never
        // today.
        assertEquals(Arrays.asList(Helper.formatDate(today), "No tasks"), texts(activity, R.id.tasksLayout));

        tapDay(calendar, day);
        // Bob's 09:00 task comes first although Ann's was added first. Types 4 and 2 pick the
        // Prosthetics and Restoration names.
        assertEquals(Arrays.asList(Helper.formatDate(day), "09:00 Bob Stone - Prosthetics", "10:00 Ann Lee - Restoration"),
                texts(activity, R.id.tasksLayout));
        // Child 0 is the date header and child 1 is Bob's row, so child 2 is Ann's row, whose view
        // id is its task id.
        View row = ((ViewGroup) activity.findViewById(R.id.tasksLayout)).getChildAt(2);
        assertEquals(task, row.getId());
        row.performClick();
        idle();
        assertEquals(Helper.formatDate(day), text(activity, R.id.dateField));

        click(activity, R.id.btnCalendar);
        calendar = activity.findViewById(R.id.calendarView);
        calendar.scrollRight();
        idle();
        // The expected title moves forward one month to match scrollRight.
        today.add(Calendar.MONTH, 1);
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.UK).format(today.getTime()), text(activity, R.id.calendarTitle));
        click(activity, R.id.calendarAddTaskBtn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNewTask).getVisibility());
    }
}
