package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's action button ("Add patient", "Save", ...); its label is the text that its layout
 * gives it.
 */
public class AddButtonView extends Button {

    public AddButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
