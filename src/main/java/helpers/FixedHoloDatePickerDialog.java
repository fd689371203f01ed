package helpers;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker dialog that the birth date field opens in a Holo themed context, so the picker
 * shows its spinners.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {

    public FixedHoloDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }
}
