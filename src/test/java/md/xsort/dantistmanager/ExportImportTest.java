/*
 * Runs patient export and import through the app, from a fixture with one patient, an avatar, two
 * tasks and one photo. Export writes a zip into the dentist folder, and an email share hands that
 * same zip out through the FileProvider. Importing that zip creates a separate patient with its
 * tasks, teeth and photos, and a file that is not a zip is turned away. Settings can also write
 * every task to an Excel sheet. Image files are real PNGs made by GalleryProvider.image.
 */
package md.xsort.dantistmanager;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import helpers.Helper;
import jxl.Sheet;
import jxl.Workbook;
import models.Patient;
import models.Photo;
import models.Task;

import static md.xsort.dantistmanager.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Id of the fixture patient, which the blank inserts in setup force to 42.
     */
    private int ann;
    private File avatar;
    private File photo;

    @Before
    public void patientWithTasksAndPhotos() throws Exception {
        // Registers the test gallery under the "gallery" authority, so that an image Uri resolves
        // to its file path.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        setUp(true);
        avatar = new File(GalleryProvider.image("ann.png", 4, 4).getQueryParameter("path"));
        photo = new File(GalleryProvider.image("xray.png", 8, 6).getQueryParameter("path"));
        // Inserting and deleting 41 blank patients moves the id counter on, so Ann gets id 42,
        // which the expected names show as "00042".
        for (int i = 1; i < 42; i++)
            db().deletePatient((int) db().insertPatient(new Patient()));
        ann = addPatient("Ann Lee", "555", "ann@example.com");
        Patient patient = db().getPatient(ann);
        patient.setAvatar(avatar.getPath());
        db().updatePatient(patient);
        addTask(ann, "2024-01-10", "10:00", 2, 11, 12);
        addTask(ann, "2024-02-10", "09:30", 3, 21);
        Photo row = new Photo();
        row.setPatientId(ann);
        row.setSource(photo.getPath());
        row.setComments("x-ray");
        db().insertPhoto(row);
    }

    /**
     * The expected archive name is the id padded to five digits, the name with its space turned
     * into a hyphen, and today's ISO date. It only matches when export and assertion run on the
     * same day.
     */
    private String zipName() {
        return "00042-Ann-Lee-" + Helper.formatIsoDate(Calendar.getInstance()) + ".zip";
    }

    @Test
    public void exportToFileZipsDataReadmePhotosAndAvatarIntoTheDentistFolder() throws Exception {
        // A photo whose file is gone, and one that is the avatar's file, leave out only themselves.
        for (String source : new String[]{"/gone/scan.png", avatar.getPath()}) {
            // Both extra rows belong to Ann, so any entry they produced would show up in the zip
            // listing below.
            Photo row = new Photo();
            row.setPatientId(ann);
            row.setSource(source);
            db().insertPhoto(row);
        }
        MainActivity activity = start();
        openPatient(activity, ann);
        click(activity, R.id.exportToFileBtn);

        // The archive must land in the dentist folder, and the toast must report this exact path.
        File zip = new File(dentistFolder(), zipName());
        assertEquals("Saved to " + zip.getPath(), toast());
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); )
                entries.add(e.nextElement().getName());
        }
        // The order of entries is checked exactly: the surviving photo, then the avatar, then
        // data.json and readme.txt. A second ann.png from the duplicate photo row would fail this.
        assertEquals(List.of("xray.png", "ann.png", "data.json", "readme.txt"), entries);
    }

    @Test
    public void exportByEmailSharesTheZipThroughTheFileProvider() throws Exception {
        MainActivity activity = start();
        openPatient(activity, ann);
        click(activity, R.id.exportToEmailBtn);

        // The started activity carries the send intent in EXTRA_INTENT, as a chooser does, so the
        // test reads it from there.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Dentist Manager Export 00042", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Ann Lee", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri maps the Download/dentist folder on external storage under the provider's
        // "external" path, and it points at the same zip name as the file export.
        assertEquals("content://md.xsort.dantistmanager.provider/external/Download/dentist/" + zipName(), stream.toString());
    }

    @Test
    public void importOfAnExportedZipAddsThePatientWithTasksTeethAndPhotosAndRejectsOtherFiles() throws Exception {
        // A third task with no teeth, so the import must also restore a task whose tooth list is
        // empty.
        addTask(ann, "2024-03-10", "08:00", 7);
        // Calls the exporter directly, which returns the archive's path.
        File zip = new File(ExportImportPatient.exportToFile(RuntimeEnvironment.getApplication(), ann));
        // As on another device: the archive's original files are not there.
        assertTrue(avatar.delete() && photo.delete());
        // A plain text file in the same folder, used as a pick that is not a patient archive.
        File text = new File(dentistFolder(), "notes.txt");
        new FileWriter(text).append("not a zip").close();
        MainActivity activity = start();
        click(activity, R.id.btnPatients);

        click(activity, R.id.importNewPatientBtn);
        pick(activity, FileProvider.getUriForFile(activity, "md.xsort.dantistmanager.provider", text));
        assertEquals("The file is not a patient archive", toast());
        // The rejected pick must not create a patient, so the count stays at the fixture's one.
        assertEquals(1, db().getNumberOfPatients());

        click(activity, R.id.importNewPatientBtn);
        pick(activity, FileProvider.getUriForFile(activity, "md.xsort.dantistmanager.provider", zip));
        assertEquals("Patient imported", toast());
        // The list now shows Ann twice: the original and the imported copy.
        assertEquals(2, Collections.frequency(texts(activity, R.id.patientsLayout), "Ann Lee"));
        Patient copy = db().getAllPatients(1, "").get(0);
        // The copy is a new row, not an overwrite of the original id.
        assertNotEquals(ann, copy.getId());
        assertEquals("555", copy.getPhone());
        // The avatar is unpacked from the archive into the dentist folder, because the original
        // file was deleted above.
        assertEquals(new File(dentistFolder(), "ann.png").getPath(), copy.getAvatar());
        List<Task> tasks = db().getPatientTasks(copy.getId());
        // The tasks come back in date order, so index 0 is January (11 and 12), index 1 is
        // February at 09:30 (21), and index 2 is March with no teeth.
        assertEquals(3, tasks.size());
        assertEquals("11,12", db().getTaskTeeth(tasks.get(0).getId()));
        assertEquals("09:30", tasks.get(1).getTimeFrom());
        assertEquals("21", db().getTaskTeeth(tasks.get(1).getId()));
        assertEquals("", db().getTaskTeeth(tasks.get(2).getId()));
        Photo photoCopy = db().getPatientPhotos(copy.getId()).get(0);
        assertEquals("x-ray", photoCopy.getComments());
        // The photo file is extracted from the zip and is stored beside the other imported files.
        assertTrue(new File(photoCopy.getSource()).isFile());
        assertEquals(dentistFolder(), new File(photoCopy.getSource()).getParentFile());
    }

    @Test
    public void settingsExportsEveryTaskToAnExcelFile() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.btnSettings);
        click(activity, R.id.exportToExcelBtn);

        // The toast reads "Saved to <path>", and the rest of the string after that prefix is the
        // file path.
        String path = toast().substring("Saved to ".length());
        assertEquals(dentistFolder(), new File(path).getParentFile());
        Sheet sheet = Workbook.getWorkbook(new File(path)).getSheet(0);
        // One header row plus one row per fixture task gives three rows.
        assertEquals(3, sheet.getRows());
        assertEquals("Date and time", sheet.getCell(0, 0).getContents());
        // The columns are date and time, patient name, the task type's label (type 2 is
        // "Restoration" and type 3 is "Endodontics"), and then phone and email joined by ", ".
        assertEquals("Ann Lee", sheet.getCell(1, 1).getContents());
        assertEquals("Restoration", sheet.getCell(2, 1).getContents());
        assertEquals("555, ann@example.com", sheet.getCell(3, 1).getContents());
        assertEquals("Endodontics", sheet.getCell(2, 2).getContents());
    }
}
