/*
 * Holds one patient row, plus photo and task lists that only an export fills, and converts between
 * the stored date strings and Calendar through Helper. getBirthdayObject and setCalendarBirthdate
 * map an empty birth date to null and back, and getFormattedDate turns the stored add time into a
 * shown date.
 */
package models;

import helpers.Helper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A patient row. Dates are kept as the strings stored in the database, so Gson writes them as
 * they are into data.json; photos and tasks are filled only for an export.
 */
public class Patient {
    private int id;
    private String name;
    /**
     * Position in the sex spinner.
     */
    private int sex;
    private String phone;
    private String email;
    /**
     * "yyyy-MM-dd", or "" when not set.
     */
    private String birthdate = "";
    private String comments;
    private String avatar = "";
    /**
     * When the patient was added, "yyyy-MM-dd HH:mm:ss".
     */
    private String date;
    /**
     * Both stay null until set; the database methods never fill them.
     */
    private ArrayList<Photo> photos;
    private ArrayList<Task> tasks;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public Calendar getBirthdayObject() {
        // Both null and "" mean no birth date, so a Calendar is built only from a real value such
        // as "1985-12-18".
        return birthdate == null || birthdate.equals("") ? null : Helper.parseDate(birthdate);
    }

    public void setCalendarBirthdate(Calendar birthdate) {
        // A null Calendar becomes "", the same empty value the field starts with.
        this.birthdate = birthdate == null ? "" : Helper.formatIsoDate(birthdate);
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * parseDate reads only the leading "yyyy-MM-dd", so "2026-12-18 09:30:00" shows as "18
     * December 2026" in an English locale.
     */
    public String getFormattedDate() {
        return Helper.formatDate(Helper.parseDate(date));
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public ArrayList<Task> getTasks() {
        return tasks;
    }

    public void setTasks(ArrayList<Task> tasks) {
        this.tasks = tasks;
    }
}
