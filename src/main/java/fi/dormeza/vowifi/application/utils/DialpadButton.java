package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.widget.Button;

/**
 * One key of the Dialpad; its text is its digit.
 */
public final class DialpadButton extends Button {

    public DialpadButton(Context context, char digit) {
        super(context);
        // Dialpad reads the digit back from this text.
        setText(String.valueOf(digit));
    }
}
