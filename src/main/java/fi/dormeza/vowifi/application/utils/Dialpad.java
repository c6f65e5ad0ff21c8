/*
 * The constructor builds the whole layout: a hidden digits line on top, then four rows of three
 * DialpadButtons taken in KEYS order, each using this view as its touch listener. onTouch turns a
 * down event into a press, appending the digit when DTMF mode shows the line. It turns an up or
 * cancel event into a release.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A 12-key pad (1-9, *, 0, #). Pressing and releasing a key is reported to the listener; in DTMF
 * mode the pressed digits are shown above the keys.
 */
public final class Dialpad extends LinearLayout implements View.OnTouchListener {

    /**
     * Every third index starts a new row, so the 12 characters give the rows 123, 456, 789 and
     * *0#.
     */
    private static final String KEYS = "123456789*0#";

    public interface OnDialpadButtonClickListener {
        void onButtonPressed(DialpadButton button);

        void onButtonReleased(DialpadButton button);
    }

    private final TextView digitsView;

    private OnDialpadButtonClickListener listener;

    private boolean dtmfModeEnabled;

    public Dialpad(Context context) {
        this(context, null);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        digitsView = new TextView(context);
        digitsView.setGravity(Gravity.CENTER);
        digitsView.setVisibility(GONE);
        addView(digitsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Null only before index 0, which the i % 3 check handles first, so addView never gets
        // null.
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            DialpadButton button = new DialpadButton(context, KEYS.charAt(i));
            button.setOnTouchListener(this);
            // A width of 0 with weight 1 splits each row into three equal columns.
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
    }

    public void setOnDialpadButtonClickListener(OnDialpadButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only the digits line changes; the listener is called in either mode.
     */
    public void setDtmfModeEnabled(boolean enabled) {
        dtmfModeEnabled = enabled;
        digitsView.setVisibility(enabled ? VISIBLE : GONE);
    }

    /** Clears the shown digits. */
    public void reset() {
        // Leaves DTMF mode and the line's visibility as they are.
        digitsView.setText("");
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The cast holds because the constructor sets this listener only on DialpadButtons.
        DialpadButton button = (DialpadButton) view;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (dtmfModeEnabled) {
                // Appended on down only, so a held key adds one digit.
                digitsView.append(button.getText());
            }
            if (listener != null) {
                listener.onButtonPressed(button);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                listener.onButtonReleased(button);
            }
        }
        // Not consumed, so the key still shows its pressed state.
        return false;
    }
}
