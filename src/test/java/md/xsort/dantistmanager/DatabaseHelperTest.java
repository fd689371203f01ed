/*
 * Checks the task and tooth queries against one small data set. Tasks are stored out of order,
 * with teeth listed unsorted, and each query must return rows sorted by date and then time,
 * carrying the patient's name. The tooth queries must join the teeth into one comma list without
 * repeats.
 */
package md.xsort.dantistmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import models.Task;

import static md.xsort.dantistmanager.AppHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Turns each task into "date time patient", so that a whole ordered result can be checked with
     * one assertEquals.
     */
    private static List<String> describe(List<Task> tasks) {
        List<String> rows = new ArrayList<>();
        for (Task task : tasks)
            rows.add(task.getDate() + " " + task.getTimeFrom() + " " + task.getPatientName());
        return rows;
    }

    @Test
    public void tasksComeByDateThenTimeWithTheirPatientsAndTeethJoinOnce() {
        int ann = addPatient("Ann Lee", "", "");
        int bob = addPatient("Bob Stone", "", "");
        // These are inserted out of date order, and Ann's 09:00 task gives tooth 18 before 11, so
        // a query that kept insertion order would fail.
        addTask(bob, "2030-01-02", "11:00", 1, 21);
        addTask(ann, "2030-01-02", "09:00", 2, 18, 11);
        // No teeth are passed here, so this task's tooth list must come back as the empty string.
        int none = addTask(ann, "2029-12-31", "15:00", 3);
        addTask(bob, "2030-01-01", "08:00", 4, 11);

        assertEquals(List.of("2029-12-31 15:00 Ann Lee", "2030-01-01 08:00 Bob Stone",
                "2030-01-02 09:00 Ann Lee", "2030-01-02 11:00 Bob Stone"), describe(db().getAllTasks(true)));
        assertEquals(List.of("2030-01-02 09:00 Ann Lee", "2030-01-02 11:00 Bob Stone"), describe(db().getDayTasks("2030-01-02")));
        assertEquals(List.of("2029-12-31 15:00 Ann Lee", "2030-01-02 09:00 Ann Lee"), describe(db().getPatientTasks(ann)));
        // Bob's 08:00 task also has tooth 11, so this query has to filter by patient as well as by
        // tooth.
        assertEquals(List.of("2030-01-02 09:00 Ann Lee"), describe(db().getPatientToothTasks(ann, 11)));
        // Ann's teeth 18 and 11 come back ascending as "11,18", and her toothless task adds
        // nothing.
        assertEquals("11,18", db().getPatientTeeth(ann));
        assertEquals("", db().getTaskTeeth(none));
    }
}
