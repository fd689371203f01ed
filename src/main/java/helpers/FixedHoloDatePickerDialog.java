package helpers;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The birth date field's date picker dialog; AddPatientFragment opens it in a Holo themed
 * context.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {

    public FixedHoloDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }
}
