/*
 * Installs a long-press handler that shows the view's content description in a short toast placed
 * above the view, or below it when the view is close to the top of the screen.
 */
package com.heinrichreimersoftware.materialintro.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public final class CheatSheet {

    public static void setup(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final CharSequence contentDescription = v.getContentDescription();
                // Returning false leaves the long press unconsumed when there is nothing to show.
                if (TextUtils.isEmpty(contentDescription)) {
                    return false;
                }

                final int[] screenPos = new int[2];
                final Rect displayFrame = new Rect();
                v.getLocationOnScreen(screenPos);
                v.getWindowVisibleDisplayFrame(displayFrame);

                final Context context = v.getContext();
                final int width = v.getWidth();
                final int height = v.getHeight();
                // With TOP|CENTER_HORIZONTAL the x offset is relative to the screen centre: view x
                // 100, width 40, screen 1080 gives 120 - 540 = -420.
                final int midx = screenPos[0] + width / 2;
                final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                // 48 dp in pixels, 96 at density 2.
                final int yOffset = (int) (48 * context.getResources().getDisplayMetrics().density);

                Toast cheatSheet = Toast.makeText(context, contentDescription, Toast.LENGTH_SHORT);
                // A view whose top is less than yOffset from the screen top has no room above;
                // both y offsets subtract displayFrame.top to stay relative to the visible frame.
                boolean showBelow = (screenPos[1] < yOffset);
                if (showBelow) {
                    cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                            midx - screenWidth / 2,
                            screenPos[1] - displayFrame.top + height); // below
                } else {
                    cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                            midx - screenWidth / 2,
                            screenPos[1] - displayFrame.top - yOffset); // above
                }
                cheatSheet.show();
                return true;
            }
        });
    }

}
