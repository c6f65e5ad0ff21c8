package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Restores the panel's scale and alpha to 1 after an animation, undoing the shrink-and-fade so the
 * panel can be shown again.
 */
final class RestorePanelAnimatorListener extends AnimatorListenerAdapter {
    final DialpadFragment fragment;

    RestorePanelAnimatorListener(DialpadFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        fragment.headerContent.setScaleY(1.0f);
        fragment.headerContent.setScaleX(1.0f);
        fragment.headerContent.setAlpha(1.0f);
    }
}
