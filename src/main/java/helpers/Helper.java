package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import md.xsort.dantistmanager.R;

/**
 * Preferences, date formats and the procedure types shared by the screens.
 */
public class Helper {

    private static final String PREFERENCES = "dentist_manager";
    /**
     * How tasks keep their date in the database, and the date in exported file names.
     */
    private static final String DATE_KEY_FORMAT = "yyyy-MM-dd";

    /**
     * Procedure types 1..7 in order: prevention, restoration, endo, protetics, removal,
     * implantation, something else.
     */
    private static final int[] PROCEDURE_NAMES = {R.string.prevention, R.string.restoration,
            R.string.endo, R.string.protetics, R.string.removal, R.string.implantation,
            R.string.something_else};
    private static final int[] PROCEDURE_COLORS = {R.color.prevention, R.color.restoration,
            R.color.endo, R.color.protetics, R.color.removal, R.color.implantation,
            R.color.something_else};

    public static void saveString(Context ctx, String key, String value) {
        ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Null when nothing is saved under the key.
     */
    public static String loadString(Context ctx, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    /**
     * Shown dates, e.g. "18 December 2026".
     */
    public static String formatDate(Calendar cal) {
        return format("d MMMM yyyy", cal);
    }

    /**
     * Birth dates, e.g. "18.12.1985".
     */
    public static String formatBirthdate(Calendar cal) {
        return format("dd.MM.yyyy", cal);
    }

    /**
     * "yyyy-MM-dd": the stored task date, also used in file names.
     */
    public static String formatIsoDate(Calendar cal) {
        return new SimpleDateFormat(DATE_KEY_FORMAT, Locale.UK).format(cal.getTime());
    }

    public static String formatTime(Calendar cal) {
        return new SimpleDateFormat("HH:mm", Locale.UK).format(cal.getTime());
    }

    /**
     * Reads a date that starts with "yyyy-MM-dd"; the time of day is midnight.
     */
    public static Calendar parseDate(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat(DATE_KEY_FORMAT, Locale.UK).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }

    public static String getProcedureTypeName(Context ctx, int type) {
        return ctx.getString(PROCEDURE_NAMES[type - 1]);
    }

    public static int getProcedureTypeColor(Context ctx, int type) {
        return ContextCompat.getColor(ctx, PROCEDURE_COLORS[type - 1]);
    }

    private static String format(String pattern, Calendar cal) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(cal.getTime());
    }
}
