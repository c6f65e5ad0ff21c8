package fi.dormeza.vowifi.application.utils;

import android.text.TextUtils;
import android.widget.TextView;

public final class TextViewUtils {

    /**
     * Sets the text and fades it in; nothing happens when the text is unchanged.
     */
    public static void setTextAnimated(TextView view, CharSequence text) {
        // Compares content, so setting equal text again does not restart the fade.
        if (TextUtils.equals(view.getText(), text)) {
            return;
        }
        view.setText(text);
        view.setAlpha(0.0f);
        view.animate().alpha(1.0f).setDuration(300);
    }
}
