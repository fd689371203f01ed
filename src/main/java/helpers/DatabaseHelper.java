/*
 * Maps the app's model objects to four SQLite tables and back. Writes turn a Patient or Task into
 * ContentValues through patientValues or taskValues; reads run a query and hand the Cursor to
 * readPatients, readTasks or joinTeeth, which copy each row into a new object or string and then
 * close the cursor. Tasks point to patients by patient_id, and teeth and photos point to tasks and
 * patients by task_id and patient_id, but no foreign keys are declared, so dependent rows go only
 * where one delete method calls another. Each method opens the database through
 * getReadableDatabase or getWritableDatabase on its own, and closeDB ends the session.
 */
package helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import models.Patient;
import models.Photo;
import models.Task;

/**
 * The app's SQLite database: patients, their tasks, the teeth of each task and their photos.
 * Screens open one, read or write, and close it with closeDB.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising the version makes SQLiteOpenHelper call onUpgrade on an existing database file;
     * onCreate runs only when the file does not exist yet.
     */
    private static final String DATABASE_NAME = "dentist_manager.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The CREATE statements and the raw SQL spell these table names out literally, so renaming a
     * table means changing both.
     */
    private static final String TABLE_PATIENTS = "patients";
    private static final String TABLE_TASKS = "tasks";
    private static final String TABLE_TEETH = "teeth";
    private static final String TABLE_PHOTOS = "photos";

    /**
     * Tasks with their patient's name, for the lists that show both.
     */
    private static final String SELECT_TASKS = "SELECT t.*, p.name AS patient_name FROM tasks t"
            + " LEFT JOIN patients p ON p.id = t.patient_id";
    /**
     * Dates stored as "yyyy-MM-dd" and times as "HH:mm" sort chronologically as plain text, so
     * this orders by day, then by start time.
     */
    private static final String TASK_ORDER = " ORDER BY t.date, t.time_from";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The date column holds the add time that insertPatient writes, and getAllPatients sorts
        // on it when sorting is 1.
        db.execSQL("CREATE TABLE patients (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " sex INTEGER, phone TEXT, email TEXT, birthdate TEXT, comments TEXT, avatar TEXT,"
                + " date TEXT)");
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, patient_id INTEGER,"
                + " date TEXT, time_from TEXT, time_to TEXT, type INTEGER, price TEXT, comments TEXT)");
        // Holds one row per tooth of a task, so a task with teeth 11 and 12 has two rows.
        db.execSQL("CREATE TABLE teeth (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER,"
                + " tooth INTEGER)");
        db.execSQL("CREATE TABLE photos (id INTEGER PRIMARY KEY AUTOINCREMENT, patient_id INTEGER,"
                + " source TEXT, comments TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        close();
    }

    /*
     * Patients
     */

    public int getNumberOfPatients() {
        // queryNumEntries returns a long count, which is cast down to int here.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PATIENTS);
    }

    /**
     * The date the patient was added is set here.
     */
    public long insertPatient(Patient patient) {
        // patientValues leaves date out, so only this insert sets it and updatePatient never
        // changes it.
        ContentValues values = patientValues(patient);
        // Locale.UK keeps Western digits whatever the device locale is. The zero-padded pattern
        // also sorts chronologically as text, which the "date DESC" order relies on.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date()));
        // Returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(TABLE_PATIENTS, null, values);
    }

    public void updatePatient(Patient patient) {
        // Rows are matched on the patient's id, and the id is not among the values, so it never
        // changes.
        getWritableDatabase().update(TABLE_PATIENTS, patientValues(patient), "id = ?", args(patient.getId()));
    }

    public void deletePatient(int patientId) {
        // Deletes only the patients row; tasks, teeth and photos keep their patient_id unless
        // deletePatientTasks and deletePatientPhotos are also called.
        getWritableDatabase().delete(TABLE_PATIENTS, "id = ?", args(patientId));
    }

    /**
     * Null when there is no such patient.
     */
    public Patient getPatient(int patientId) {
        // Selects every column, because readPatients looks each one up by name and throws if one
        // is missing.
        ArrayList<Patient> patients = readPatients(getReadableDatabase().query(TABLE_PATIENTS, null,
                "id = ?", args(patientId), null, null, null));
        // id is the primary key, so the list holds at most one patient.
        return patients.isEmpty() ? null : patients.get(0);
    }

    /**
     * Patients whose name contains search; sorting 0 orders them by name, 1 by the date they
     * were added, newest first.
     */
    public ArrayList<Patient> getAllPatients(int sorting, String search) {
        // Any sorting value other than 1 falls back to name order. NOCASE sorts "ann" together
        // with "Ann", and "id DESC" breaks ties between patients added in the same second.
        String order = sorting == 1 ? "date DESC, id DESC" : "name COLLATE NOCASE";
        // The search is wrapped in % so it matches anywhere in the name: "an" finds "Ann Lee" and
        // "Dan". SQLite's LIKE ignores ASCII case, and a % or _ typed in the search acts as a
        // wildcard.
        return readPatients(getReadableDatabase().query(TABLE_PATIENTS, null, "name LIKE ?",
                new String[]{"%" + search + "%"}, null, null, order));
    }

    /*
     * Tasks
     */

    public long insertTask(Task task) {
        // Teeth are not part of taskValues; they go in separately through insertTooth with the id
        // returned here.
        return getWritableDatabase().insert(TABLE_TASKS, null, taskValues(task));
    }

    public void updateTask(Task task) {
        // The task's teeth are left as they are; deleteTaskTeeth and insertTooth change them
        // separately.
        getWritableDatabase().update(TABLE_TASKS, taskValues(task), "id = ?", args(task.getId()));
    }

    /**
     * Deletes the task and its teeth.
     */
    public void deleteTask(int taskId) {
        // Teeth are found by task_id, and no cascade removes them, so they are cleared here
        // together with the task.
        deleteTaskTeeth(taskId);
        getWritableDatabase().delete(TABLE_TASKS, "id = ?", args(taskId));
    }

    public void deletePatientTasks(int patientId) {
        // Removes only tasks rows; their teeth rows are not touched here.
        getWritableDatabase().delete(TABLE_TASKS, "patient_id = ?", args(patientId));
    }

    /**
     * Null when there is no such task.
     */
    public Task getTask(int taskId) {
        // The LEFT JOIN keeps a task whose patient row is gone, and its patient_name then reads as
        // null. The join adds only patient_name, so the "id" column stays the task's.
        ArrayList<Task> tasks = readTasks(SELECT_TASKS + " WHERE t.id = ?", args(taskId), true);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * Every task by date, then time; with patient names when withPatientName is set.
     */
    public ArrayList<Task> getAllTasks(boolean withPatientName) {
        // When withPatientName is false the query still selects patient_name, and readTasks simply
        // does not read it.
        return readTasks(SELECT_TASKS + TASK_ORDER, null, withPatientName);
    }

    /**
     * The tasks of one day ("yyyy-MM-dd") by time.
     */
    public ArrayList<Task> getDayTasks(String date) {
        // date must be in the stored form, such as "2026-12-18"; any other form matches no rows.
        return readTasks(SELECT_TASKS + " WHERE t.date = ?" + TASK_ORDER, new String[]{date}, true);
    }

    /**
     * A patient's tasks, oldest first.
     */
    public ArrayList<Task> getPatientTasks(int patientId) {
        return readTasks(SELECT_TASKS + " WHERE t.patient_id = ?" + TASK_ORDER, args(patientId), true);
    }

    /**
     * A patient's tasks that hold the tooth, oldest first.
     */
    public ArrayList<Task> getPatientToothTasks(int patientId, int tooth) {
        // The placeholders fill in order, patientId first and then tooth. A task that holds the
        // tooth twice still appears once, because IN only tests membership.
        return readTasks(SELECT_TASKS + " WHERE t.patient_id = ? AND t.id IN"
                + " (SELECT task_id FROM teeth WHERE tooth = ?)" + TASK_ORDER, args(patientId, tooth), true);
    }

    /*
     * Teeth
     */

    public long insertTooth(int taskId, int tooth) {
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("tooth", tooth);
        // Each call adds one row, so the same tooth added twice is stored twice and getTaskTeeth
        // would show "11,11".
        return getWritableDatabase().insert(TABLE_TEETH, null, values);
    }

    public void deleteTaskTeeth(int taskId) {
        getWritableDatabase().delete(TABLE_TEETH, "task_id = ?", args(taskId));
    }

    /**
     * The task's teeth as "11,12", or "" when none.
     */
    public String getTaskTeeth(int taskId) {
        // "ORDER BY id" keeps the teeth in the order they were inserted.
        return joinTeeth("SELECT tooth FROM teeth WHERE task_id = ? ORDER BY id", taskId);
    }

    /**
     * Every tooth of the patient's tasks, once each, as "11,12", or "" when none.
     */
    public String getPatientTeeth(int patientId) {
        // DISTINCT with "ORDER BY tooth" merges the teeth of all the patient's tasks: tasks with
        // teeth 21 and 11, plus another with 11, give "11,21".
        return joinTeeth("SELECT DISTINCT tooth FROM teeth WHERE task_id IN"
                + " (SELECT id FROM tasks WHERE patient_id = ?) ORDER BY tooth", patientId);
    }

    /*
     * Photos
     */

    public long insertPhoto(Photo photo) {
        ContentValues values = new ContentValues();
        values.put("patient_id", photo.getPatientId());
        values.put("source", photo.getSource());
        values.put("comments", photo.getComments());
        // The photo's own id is not written; SQLite assigns it and insert returns it.
        return getWritableDatabase().insert(TABLE_PHOTOS, null, values);
    }

    public void updatePhotoComment(int photoId, String comments) {
        ContentValues values = new ContentValues();
        values.put("comments", comments);
        // Only the comment changes; source and patient_id stay as they are.
        getWritableDatabase().update(TABLE_PHOTOS, values, "id = ?", args(photoId));
    }

    public void deletePhoto(int photoId) {
        getWritableDatabase().delete(TABLE_PHOTOS, "id = ?", args(photoId));
    }

    public void deletePatientPhotos(int patientId) {
        getWritableDatabase().delete(TABLE_PHOTOS, "patient_id = ?", args(patientId));
    }

    public ArrayList<Photo> getPatientPhotos(int patientId) {
        ArrayList<Photo> photos = new ArrayList<>();
        // Ordering by id gives the order the photos were added, since AUTOINCREMENT ids only grow.
        Cursor c = getReadableDatabase().query(TABLE_PHOTOS, null, "patient_id = ?", args(patientId),
                null, null, "id");
        while (c.moveToNext()) {
            Photo photo = new Photo();
            photo.setId(c.getInt(c.getColumnIndexOrThrow("id")));
            photo.setPatientId(c.getInt(c.getColumnIndexOrThrow("patient_id")));
            photo.setSource(c.getString(c.getColumnIndexOrThrow("source")));
            photo.setComments(c.getString(c.getColumnIndexOrThrow("comments")));
            photos.add(photo);
        }
        // The cursor is closed only after every row has been copied into Photo objects.
        c.close();
        return photos;
    }

    /*
     * Rows to objects and back
     */

    private static ContentValues patientValues(Patient patient) {
        // Leaves out id, which updatePatient uses in its where clause, and date, which only
        // insertPatient sets.
        ContentValues values = new ContentValues();
        values.put("name", patient.getName());
        values.put("sex", patient.getSex());
        values.put("phone", patient.getPhone());
        values.put("email", patient.getEmail());
        values.put("birthdate", patient.getBirthdate());
        values.put("comments", patient.getComments());
        values.put("avatar", patient.getAvatar());
        return values;
    }

    /**
     * Reads the cursor to the end and then closes it, so callers must not use it afterwards; an
     * empty cursor gives an empty list.
     */
    private static ArrayList<Patient> readPatients(Cursor c) {
        ArrayList<Patient> patients = new ArrayList<>();
        while (c.moveToNext()) {
            Patient patient = new Patient();
            patient.setId(c.getInt(c.getColumnIndexOrThrow("id")));
            patient.setName(c.getString(c.getColumnIndexOrThrow("name")));
            patient.setSex(c.getInt(c.getColumnIndexOrThrow("sex")));
            patient.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
            patient.setEmail(c.getString(c.getColumnIndexOrThrow("email")));
            patient.setBirthdate(c.getString(c.getColumnIndexOrThrow("birthdate")));
            patient.setComments(c.getString(c.getColumnIndexOrThrow("comments")));
            patient.setAvatar(c.getString(c.getColumnIndexOrThrow("avatar")));
            patient.setDate(c.getString(c.getColumnIndexOrThrow("date")));
            patients.add(patient);
        }
        c.close();
        return patients;
    }

    /**
     * Leaves out id, which updateTask uses in its where clause, and patientName, which comes from
     * the patients join on reading.
     */
    private static ContentValues taskValues(Task task) {
        ContentValues values = new ContentValues();
        values.put("patient_id", task.getPatientId());
        values.put("date", task.getDate());
        values.put("time_from", task.getTimeFrom());
        values.put("time_to", task.getTimeTo());
        values.put("type", task.getType());
        values.put("price", task.getPrice());
        values.put("comments", task.getComments());
        return values;
    }

    /**
     * selectionArgs may be null when the SQL has no placeholders, as in getAllTasks.
     */
    private ArrayList<Task> readTasks(String sql, String[] selectionArgs, boolean withPatientName) {
        ArrayList<Task> tasks = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Task task = new Task();
            task.setId(c.getInt(c.getColumnIndexOrThrow("id")));
            task.setPatientId(c.getInt(c.getColumnIndexOrThrow("patient_id")));
            task.setDate(c.getString(c.getColumnIndexOrThrow("date")));
            task.setTimeFrom(c.getString(c.getColumnIndexOrThrow("time_from")));
            task.setTimeTo(c.getString(c.getColumnIndexOrThrow("time_to")));
            task.setType(c.getInt(c.getColumnIndexOrThrow("type")));
            task.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
            task.setComments(c.getString(c.getColumnIndexOrThrow("comments")));
            // The patient_name column exists only in SELECT_TASKS queries, so
            // getColumnIndexOrThrow would throw if other SQL were read with the flag set.
            if (withPatientName)
                task.setPatientName(c.getString(c.getColumnIndexOrThrow("patient_name")));
            tasks.add(task);
        }
        c.close();
        return tasks;
    }

    /**
     * Expects the integer to be the first column and exactly one ? in sql, bound to id. Rows 11
     * and 12 give "11,12", and no rows give "".
     */
    private String joinTeeth(String sql, int id) {
        StringBuilder teeth = new StringBuilder();
        Cursor c = getReadableDatabase().rawQuery(sql, args(id));
        while (c.moveToNext()) {
            // A comma goes before every value except the first, so the result never ends with a
            // comma.
            if (teeth.length() > 0)
                teeth.append(",");
            teeth.append(c.getInt(0));
        }
        c.close();
        return teeth.toString();
    }

    /**
     * Turns the ints into bind strings in the order given: args(5, 11) gives {"5", "11"}. SQLite
     * converts them through column affinity when comparing them with the INTEGER columns.
     */
    private static String[] args(int... ids) {
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            args[i] = String.valueOf(ids[i]);
        return args;
    }
}
