/*
 * Checks the patients tab. The list is sorted by name by default, with each patient shown as a
 * name row and an added-date row. A date sort orders the list differently, and a search filter
 * narrows it and survives a change of sort. A row opens its patient, and the add button opens an
 * empty form.
 */
package md.xsort.dantistmanager;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import helpers.Helper;

import static md.xsort.dantistmanager.AppHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

    @Test
    public void patientsTabSearchesSortsAddsAndOpensPatients() throws Exception {
        addPatient("Cleo Park", "", "");
        int ann = addPatient("Ann Lee", "", "");
        addPatient("Bob Stone", "", "");
        MainActivity activity = start();
        click(activity, R.id.btnPatients);
        String added = Helper.formatDate(Calendar.getInstance());
        // Each patient gives two texts, its name and then its added date, and all three were added
        // today.
        assertEquals(Arrays.asList("Ann Lee", added, "Bob Stone", added, "Cleo Park", added), texts(activity, R.id.patientsLayout));

        click(activity, R.id.byDateBtn);
        // The date sort gives the reverse of insertion order (Cleo, Ann, Bob were added in that
        // order).
        assertEquals(Arrays.asList("Bob Stone", "Ann Lee", "Cleo Park"), names(activity));
        ((EditText) activity.findViewById(R.id.editSearchPatient)).setText("o");
        // "o" matches "Bob Stone" and "Cleo Park" but not "Ann Lee", and the filter applies as
        // soon as the text is set.
        assertEquals(Arrays.asList("Bob Stone", "Cleo Park"), names(activity));
        click(activity, R.id.byNameBtn);
        // Switching back to the name sort keeps the current filter.
        assertEquals(Arrays.asList("Bob Stone", "Cleo Park"), names(activity));
        ((EditText) activity.findViewById(R.id.editSearchPatient)).setText("Lee");
        assertEquals(Arrays.asList("Ann Lee"), names(activity));

        // Each row's view id is the patient's id, so the row can be found and clicked by id.
        activity.findViewById(R.id.patientsLayout).findViewById(ann).performClick();
        idle();
        assertEquals("Ann Lee", text(activity, R.id.editName));
        click(activity, R.id.btnPatients);
        click(activity, R.id.addPatientBtn);
        assertEquals("", text(activity, R.id.editName));
        assertNotNull(activity.findViewById(R.id.saveBtn));
    }

    /**
     * Rows alternate name and date, so taking every other text from index 0 leaves only the names
     * in display order.
     */
    private static List<String> names(MainActivity activity) {
        List<String> texts = texts(activity, R.id.patientsLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < texts.size(); i += 2)
            names.add(texts.get(i));
        return names;
    }
}
