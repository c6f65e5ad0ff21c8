/*
 * Resets a DialpadFragment's content to full scale and opacity when an animation ends. showDialpad
 * also calls it directly, with a null animator, to do the same without animating.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class RestorePanelAnimatorListener extends AnimatorListenerAdapter {
    final DialpadFragment fragment;

    RestorePanelAnimatorListener(DialpadFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        fragment.content.setScaleY(1.0f);
        fragment.content.setScaleX(1.0f);
        fragment.content.setAlpha(1.0f);
    }
}
