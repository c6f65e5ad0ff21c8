package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import ir.mci.vowifi.R;

/**
 * An image that shrinks from its laid-out size and place (level 1, expanded) to the
 * home_icon_size_collapsed height with its top at marginTopCollapsed from its parent's top
 * (level 0, collapsed), scaling about its top centre.
 */
public class ExpandableImageView extends AppCompatImageView {
    private final int collapsedSize;
    private int marginTopCollapsed;
    private float expansionLevel = 1f;

    public ExpandableImageView(Context context) {
        this(context, null);
    }

    public ExpandableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedSize = getResources().getDimensionPixelSize(R.dimen.home_icon_size_collapsed);
    }

    public void setMarginTopCollapsed(int margin) {
        marginTopCollapsed = margin;
        applyExpansion();
    }

    /**
     * Levels outside 0..1 are clamped.
     */
    public void setExpansionLevel(float level) {
        expansionLevel = Math.max(0f, Math.min(1f, level));
        applyExpansion();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplied after layout, because the size and top feed the scale and the offset.
        applyExpansion();
    }

    private void applyExpansion() {
        // Before the first layout there is no expanded size to scale from.
        if (getHeight() == 0) {
            return;
        }
        // Capped at 1 so a view smaller than collapsedSize never grows: height 200, collapsed 50
        // gives 0.25.
        float collapsedScale = Math.min(1f, (float) collapsedSize / getHeight());
        // Linear between the two: at level 0.5 that is 0.25 + 0.75 * 0.5 = 0.625.
        float scale = collapsedScale + (1f - collapsedScale) * expansionLevel;
        setPivotX(getWidth() / 2f);
        // The pivot at the top keeps the top edge in place while the view scales.
        setPivotY(0f);
        setScaleX(scale);
        setScaleY(scale);
        // Moves the top to marginTopCollapsed: all of the way at level 0, none at level 1.
        setTranslationY((marginTopCollapsed - getTop()) * (1f - expansionLevel));
    }
}
