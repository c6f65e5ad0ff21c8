package fi.dormeza.vowifi.application.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class ViewUtils {

    /**
     * Sets the visibility; a view already in that state is left alone.
     */
    public static void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Fades the view in, or out and then to the given visibility; a view already in that state is
     * left alone. A fade still running is first brought to its end state.
     */
    public static void animateVisibility(final View view, final int visibility) {
        // Cancelling runs the pending end listener, so an earlier fade applies its visibility and
        // alpha 1 before the check.
        view.animate().cancel();
        if (view.getVisibility() == visibility) {
            return;
        }
        int duration = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (visibility == View.VISIBLE) {
            // Starts from transparent so the fade-in can be seen.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        // The animator keeps its listener between animations, so each call sets its own.
        view.animate().alpha(visibility == View.VISIBLE ? 1f : 0f).setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(visibility);
                        // Alpha is restored so that a later plain setVisibility(VISIBLE) shows the
                        // view.
                        view.setAlpha(1f);
                    }
                });
    }
}
