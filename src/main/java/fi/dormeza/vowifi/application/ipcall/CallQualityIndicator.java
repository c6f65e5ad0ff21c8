/*
 * Shows call quality as four bars and, after a tap, a short text description for five seconds.
 * setCallQuality stores the value and redraws, and updateBars fills each bar whose share of the
 * maximum the quality exceeds. The number of filled bars picks the description string. The maximum
 * must be set with setCallQualityMaxValue before qualities are meaningful, because it is not
 * redrawn on its own.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.dormeza.vowifi.application.utils.ViewUtils;

import ir.mci.vowifi.R;

import java.util.ArrayList;
import java.util.List;

public class CallQualityIndicator extends RelativeLayout {
    private int quality;

    /**
     * Zero until set, which makes the step zero so that any positive quality fills every bar.
     */
    private int maxQuality;

    private List<View> bars = new ArrayList<>();

    private TextView descriptionView;

    public CallQualityIndicator(Context context) {
        super(context);
        initViews(context);
    }

    public CallQualityIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CallQualityIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CallQualityIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void updateBars() {
        // Example: maximum 100 and four bars give a step of 25; quality 60 exceeds 0, 25 and 50
        // but not 75, so three bars fill and the index ends at 2, which selects the "good" text.
        float step = (float) maxQuality / bars.size();
        int highestFilledIndex = -1;
        for (int i = 0; i < bars.size(); i++) {
            if (quality > i * step) {
                bars.get(i).setBackgroundResource(R.drawable.ic_quality_indicator_filled);
                highestFilledIndex++;
            } else {
                bars.get(i).setBackgroundResource(R.drawable.ic_quality_indicator_empty);
            }
        }


        // The text is only refreshed while visible; onTouchEvent makes it visible first and then
        // calls this method.
        if (descriptionView.getVisibility() == View.VISIBLE) {
            int descriptionStringId = -1;
            switch (highestFilledIndex) {
                case 0:
                    descriptionStringId = R.string.ipcall_quality_poor;
                    break;
                case 1:
                    descriptionStringId = R.string.ipcall_quality_average;
                    break;
                case 2:
                    descriptionStringId = R.string.ipcall_quality_good;
                    break;
                case 3:
                    descriptionStringId = R.string.ipcall_quality_excellent;
                    break;
            }
            if (descriptionStringId != -1) {
                descriptionView
                        .setText(getContext().getResources().getString(
                                R.string.ipcall_quality_description,
                                getContext().getResources().getString(descriptionStringId)));
            } else {
                // Quality of zero or less fills no bar, leaving the index at -1, so a single space
                // is shown.
                descriptionView.setText(" ");
            }
        }
    }

    private void initViews(Context context) {
        inflate(context, R.layout.call_quality_inidicator, this);
        bars.add(findViewById(R.id.quality_indicator_bar_1));
        bars.add(findViewById(R.id.quality_indicator_bar_2));
        bars.add(findViewById(R.id.quality_indicator_bar_3));
        bars.add(findViewById(R.id.quality_indicator_bar_4));
        descriptionView = (TextView) findViewById(R.id.quality_indicator_description_textview);
        // Clickable so the base class keeps the touch stream after ACTION_DOWN and ACTION_UP
        // reaches onTouchEvent.
        this.setClickable(true);
        // With quality 0 at construction, every bar starts empty.
        updateBars();
    }

    public int getCallQuality() {
        return this.quality;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Taps while the text is showing post no new hide, so the five seconds count from the
            // first tap.
            if (descriptionView.getVisibility() != View.VISIBLE) {
                ViewUtils.setVisibility(descriptionView, View.VISIBLE);
                descriptionView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.setVisibility(descriptionView, View.GONE);
                    }
                }, 5000);
            }
            updateBars();
            performClick();
        }
        return super.onTouchEvent(event);
    }

    public void setCallQuality(int quality) {
        this.quality = quality;
        updateBars();
    }

    public void setCallQualityMaxValue(int max) {
        // No redraw here; the new maximum applies at the next setCallQuality or tap.
        this.maxQuality = max;
    }
}
