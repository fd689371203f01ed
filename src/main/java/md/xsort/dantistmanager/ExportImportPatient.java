/*
 * Moves one patient record out of the app and back in as a zip archive kept in a dentist folder
 * under Downloads, and writes every task to a spreadsheet. Export reads the patient, photos, tasks
 * and each task's teeth from the database. It stores the patient as JSON in data.json, adds a
 * readme, and packs both with the photo and avatar files through zip. Import checks that the Uri
 * is a zip, unpacks it with unzip into the same folder, and parses data.json back into a Patient.
 * It then points the avatar and photo paths at the unpacked copies and inserts the patient, tasks,
 * teeth and photos as new rows. Export and import use the same data.json and readme.txt paths in
 * that folder, so each run overwrites the files left by the previous one.
 */
package md.xsort.dantistmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import helpers.DatabaseHelper;
import helpers.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import models.Patient;
import models.Photo;
import models.Task;

public class ExportImportPatient {

    /**
     * Name of the JSON written on export and looked for after unzip; zip stores entries by bare
     * file name, so this name survives the round trip.
     */
    private static String JSON_FILE = "data.json";
    private static String README_FILE = "readme.txt";
    /**
     * Has slashes at both ends because it is joined straight onto the Downloads path string, and
     * file names are then appended directly to it.
     */
    public static String DENTIST_FOLDER = "/dentist/";
    /**
     * Chunk size in bytes for the copy loops in zip and unzip, and for the BufferedInputStream in
     * zip.
     */
    private static int BUFFER = 1024;
    /**
     * Tells Gson.fromJson to build a Patient from data.json.
     */
    private static final Type PATIENT_TYPE = new TypeToken<Patient>() {
    }.getType();

    /**
     * Returns the archive path even if a write failed, because every IOException here is only
     * printed; the caller cannot tell a partial archive from a complete one.
     */
    public static String exportToFile(Context ctx, int patientId) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        Patient p = db.getPatient(patientId);
        ArrayList<Photo> photos = db.getPatientPhotos(patientId);
        ArrayList<Task> tasks = db.getPatientTasks(patientId);
        // Teeth are attached before the database is closed so that they become part of each task's
        // JSON; importPatient later splits them back into rows.
        for (Task t : tasks) {
            t.setTeeth(db.getTaskTeeth(t.getId()));
        }
        db.closeDB();

        // Photos and tasks hang off the patient, so a single toJson call serializes the whole
        // record.
        p.setPhotos(photos);
        p.setTasks(tasks);

        Gson gson = new Gson();
        String json = gson.toJson(p);

        // create dentist folder if not exist
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DENTIST_FOLDER).mkdir();
        // Ends with "/" through DENTIST_FOLDER, so the file names below can simply be appended.
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + DENTIST_FOLDER;

        String jsonFile = folder + JSON_FILE;
        try {
            FileWriter writer = new FileWriter(jsonFile);
            writer.write(json);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Patient id 7 named "Ann Lee" gives "00007-Ann-Lee-" plus the Helper.formatIsoDate text
        // and ".zip"; %05d pads the id to five digits, and spaces in the name become dashes.
        String file = folder + String.format(Locale.UK, "%05d", p.getId()) + "-" + p.getName().replace(" ", "-") + "-" + Helper.formatIsoDate(Calendar.getInstance()) + ".zip";

        List<String> filePathList = new ArrayList<>();
        for (Photo photo : photos) {
            filePathList.add(photo.getSource());
        }

        // add avatar
        if (!p.getAvatar().equals(""))
            filePathList.add(p.getAvatar());

        // Order matters here: zip keeps the first file stored under a given name and skips any
        // later file with that name.
        filePathList.add(jsonFile);

        // write instruction for dentist
        String str = p.getName() + "\n" + p.getPhone() + "\n" + ctx.getString(R.string.readme_text);
        // The readme starts with the patient's name and phone, followed by the localized
        // readme_text, so whoever receives the archive can see whose record it is.
        String readmeFile = folder + README_FILE;
        try {
            FileWriter writer = new FileWriter(readmeFile);
            writer.write(str);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        filePathList.add(readmeFile);

        // toArray copies into the array when it is large enough; otherwise it returns a new one,
        // which is why the result is reassigned.
        String[] files = new String[filePathList.size()];
        files = filePathList.toArray(files);
        zip(files, file);

        return file;
    }

    /**
     * Entries are stored flat by file name only; a missing file, or a second file with a name
     * already stored, is skipped so the later files still go in.
     */
    public static void zip(String[] _files, String zipFileName) {
        try {
            File zipFile = new File(zipFileName);
            // Creates the parent folders first, because FileOutputStream cannot create them.
            zipFile.getParentFile().mkdirs();
            zipFile.createNewFile();

            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];
            // Set.add returns false for a name already present, which is how a second file with
            // the same name is detected.
            Set<String> names = new HashSet<>();

            for (int i = 0; i < _files.length; i++) {
                Log.v("Compress", "Adding: " + _files[i]);
                // "/a/b/photo.jpg" gives "photo.jpg"; a path with no slash has lastIndexOf of -1,
                // so the whole string is used.
                String name = _files[i].substring(_files[i].lastIndexOf("/") + 1);
                if (!new File(_files[i]).isFile() || !names.add(name))
                    continue;
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(name);
                out.putNextEntry(entry);
                int count;

                // The last read usually fills less than BUFFER, so only count bytes are written
                // each time.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the stream writes the archive's central directory; without this step the zip
            // cannot be read. Exceptions are printed, not rethrown.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Failures reach the caller as an IOException carrying the localized import_error text, except
     * JSON errors, which carry the parser's message.
     */
    public static void importPatient(Context ctx, Uri uri) throws IOException {
        // check incoming file mimetype
        String mimeType = getMimeType(ctx, uri);
        // getMimeType gives null when no type can be determined; both null and any type other than
        // application/zip are rejected.
        if (mimeType == null) {
            throw new IOException(ctx.getString(R.string.import_error));
        } else {
            if (!mimeType.equals("application/zip")) {
                throw new IOException(ctx.getString(R.string.import_error));
            }
        }

        // check incoming file name
        try {
            // Throws when the Uri has no last path segment, and that is reported as an import
            // error.
            uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(ctx.getString(R.string.import_error));
        }

        // unpack file into dentist folder
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + DENTIST_FOLDER;
        // openInputStream throws FileNotFoundException, itself an IOException, which propagates
        // unchanged.
        InputStream input = ctx.getContentResolver().openInputStream(uri);
        // A data.json left by an earlier export or import must not stand in for a missing one.
        new File(folder + JSON_FILE).delete();
        try {
            // A broken archive is reported with the same import_error message as a wrong type.
            unzip(input, folder);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(ctx.getString(R.string.import_error));
        }

        // try to open data.json
        File jsonFile = new File(folder + JSON_FILE);
        Patient p;
        // An archive without data.json carries no patient, so it is rejected.
        if (jsonFile.exists()) {

            try {
                Gson gson = new Gson();
                JsonReader reader = new JsonReader(new FileReader(jsonFile));
                // Gson reports malformed JSON as JsonSyntaxException, a JsonParseException, and a
                // wrong token kind as IllegalStateException; the catch below covers both.
                p = gson.fromJson(reader, PATIENT_TYPE);
                reader.close();
            } catch (IllegalStateException | JsonParseException e) {
                throw new IOException(e.getMessage());
            }

        } else {
            throw new IOException(ctx.getString(R.string.import_error));
        }

        // Only the name part is used: "/other/device/avatar.jpg" becomes the dentist folder plus
        // "avatar.jpg" when that file was unpacked.
        File f = new File(p.getAvatar());
        // Paths are remapped to the dentist folder when the archive unpacked that file there, so
        // archives from another device point to the unpacked copies.
        if (new File(folder + f.getName()).isFile()) {
            p.setAvatar(folder + f.getName());
        }

        for (Photo ph : p.getPhotos()) {
            f = new File(ph.getSource());
            if (new File(folder + f.getName()).isFile()) {
                ph.setSource(folder + f.getName());
            }
        }

        DatabaseHelper db = new DatabaseHelper(ctx);

        // The database assigns a new id, and tasks and photos are linked to it rather than to the
        // id stored in the JSON.
        int id = (int) db.insertPatient(p);
        for (Task t : p.getTasks()) {
            t.setPatientId(id);
            int tid = (int) db.insertTask(t);
            // Teeth are stored as a comma list; a task without teeth gives [""], which adds none.
            String[] teeth = t.getTeeth().split(",");
            for (String tooth : teeth) {
                // Each token must be a plain integer: "3,12" inserts teeth 3 and 12, while a token
                // such as " 12" makes parseInt throw NumberFormatException, which is not an
                // IOException.
                if (!tooth.equals(""))
                    db.insertTooth(tid, Integer.parseInt(tooth));
            }
        }
        // Photos are inserted after the patient so they can carry its new id.
        for (Photo ph : p.getPhotos()) {
            ph.setPatientId(id);
            db.insertPhoto(ph);
        }

        db.closeDB();
    }

    /**
     * Writes each entry below outputDir under the entry's own path, overwriting any existing file
     * with that name.
     */
    private static void unzip(InputStream inputStream, String outputDir) throws Exception {
        dirChecker(outputDir);
        // The trailing separator makes the prefix test exact, so a sibling folder such as
        // "dentist2" does not match "dentist".
        String outputRoot = new File(outputDir).getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(inputStream);
        ZipEntry ze;
        byte[] buffer = new byte[BUFFER];
        int count;
        while ((ze = zis.getNextEntry()) != null) {
            File outFile = new File(outputDir, ze.getName());
            // skip entries that would land outside the output folder
            if (!outFile.getCanonicalPath().startsWith(outputRoot)) {
                continue;
            }
            if (ze.isDirectory()) {
                dirChecker(outFile.getPath());
                continue;
            }
            FileOutputStream fout = new FileOutputStream(outFile);
            // zis.read returns -1 at the end of the current entry, not of the whole archive, so
            // each entry gets its own file.
            while ((count = zis.read(buffer)) != -1) {
                fout.write(buffer, 0, count);
            }
            zis.closeEntry();
            fout.close();
        }
        zis.close();
    }

    /**
     * Creates the folder along with any missing parents; a failed mkdirs is not reported.
     */
    private static void dirChecker(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    private static String getMimeType(Context context, Uri uri) {
        String mimeType;
        // Content Uris ask the resolver for their type. Other Uris take the extension from the Uri
        // string, lowercased and looked up in MimeTypeMap, so "backup.zip" maps to
        // application/zip.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Writes one sheet with a bold header in row 0 and one row per task from getAllTasks(true). It
     * returns the path even when writing failed, because exceptions are only printed.
     */
    public static String exportToExcel(Context ctx) {
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DENTIST_FOLDER).mkdir();
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + DENTIST_FOLDER;
        // Creates any missing parents, which the single-level mkdir above cannot do.
        dirChecker(folder);

        // The name is built from Helper's date and time text, so exports made at different times
        // get different files.
        String file = Helper.formatIsoDate(Calendar.getInstance()) + "_" + Helper.formatTime(Calendar.getInstance()) + ".xls";
        String filePath = folder + file;
        File outputFile = new File(filePath);
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(new Locale("en", "EN"));
        WritableWorkbook workbook;

        try {
            workbook = Workbook.createWorkbook(outputFile, ws);
            WritableSheet sheet = workbook.createSheet(ctx.getString(R.string.app_name), 0);
            // The bold Arial 10 format is used only for the header cells; data cells get the
            // default format.
            WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            WritableCellFormat arial10format = new WritableCellFormat(arial10font);

            // write header
            int col = 0;
            sheet.addCell(new Label(col++, 0, ctx.getString(R.string.date_and_time), arial10format));
            sheet.addCell(new Label(col++, 0, ctx.getString(R.string.patients), arial10format));
            sheet.addCell(new Label(col++, 0, ctx.getString(R.string.manipulation_type), arial10format));
            sheet.addCell(new Label(col++, 0, ctx.getString(R.string.contacts), arial10format));

            DatabaseHelper db = new DatabaseHelper(ctx);
            ArrayList<Task> tasks = db.getAllTasks(true);
            // Data rows start at 1, below the header row.
            int rowCtr = 1;
            for (Task t : tasks) {
                col = 0;
                // The patient is read again for each task to fill the name and contact columns.
                Patient p = db.getPatient(t.getPatientId());
                sheet.addCell(new Label(col++, rowCtr, t.getFormattedDateTime()));
                sheet.addCell(new Label(col++, rowCtr, p.getName()));
                sheet.addCell(new Label(col++, rowCtr, Helper.getProcedureTypeName(ctx, t.getType())));
                sheet.addCell(new Label(col++, rowCtr, p.getPhone() + ", " + p.getEmail()));
                rowCtr++;
            }
            db.closeDB();

            // write puts the cells into the file, and close finishes it; both are needed for a
            // readable xls.
            workbook.write();
            workbook.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }

        return filePath;
    }

}
