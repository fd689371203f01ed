/*
 * Carries one appointment between the database, the screens and the export, keeping its date and
 * times as strings and converting them through Helper on demand. The setters that take a Calendar
 * format it into the stored form, the getters ending in Object parse it back, and the formatted
 * getters build the shown text from those.
 */
package models;

import helpers.Helper;

import java.util.Calendar;

/**
 * An appointment: its date as "yyyy-MM-dd", its times as "HH:mm", a procedure type 1..7, and its
 * teeth as a comma list ("11,12") when it travels in data.json.
 */
public class Task {
    private int id;
    private int patientId;
    /**
     * Filled only by queries that join in the patient's name; it is never written to the tasks
     * table.
     */
    private String patientName;
    private String date;
    private String timeFrom;
    private String timeTo;
    private int type;
    private String price;
    private String comments = "";
    /**
     * This is not a tasks column: readTasks leaves it null, and the teeth table holds the rows.
     */
    private String teeth;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPatientId() {
        return patientId;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Calendar getDateObject() {
        return Helper.parseDate(date);
    }

    public void setCalendarDate(Calendar date) {
        // Stores only the day, so the time part of the Calendar is dropped.
        this.date = Helper.formatIsoDate(date);
    }

    public String getFormattedDate() {
        return Helper.formatDate(getDateObject());
    }

    public String getFormattedDateTime() {
        // Joins the shown date and both times, for example "18 December 2026 09:00 - 10:00".
        return getFormattedDate() + " " + timeFrom + " - " + timeTo;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public Calendar getTimeFromObject() {
        return timeObject(timeFrom);
    }

    public void setCalendarTimeFrom(Calendar time) {
        // Keeps only the hours and minutes, zero-padded, so 9:05 becomes "09:05".
        this.timeFrom = Helper.formatTime(time);
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public Calendar getTimeToObject() {
        return timeObject(timeTo);
    }

    public void setCalendarTimeTo(Calendar time) {
        this.timeTo = Helper.formatTime(time);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getTeeth() {
        return teeth;
    }

    public void setTeeth(String teeth) {
        this.teeth = teeth;
    }

    /**
     * Today at the given "HH:mm".
     */
    private static Calendar timeObject(String time) {
        // Expects "HH:mm". "9:05" also parses, but a string without ':' fails when parts[1] is
        // read.
        String[] parts = time.split(":");
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY takes 0..23, so "14:30" stays in the afternoon; the seconds and milliseconds
        // keep their current values.
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        return cal;
    }
}
