/*
 * Restores the IP call menu's content to full scale and alpha and clears its animating flag when a
 * show animation ends; showMenu also calls onAnimationEnd directly, with a null animator, for the
 * case without animation.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class ResetMenuAnimationListener extends AnimatorListenerAdapter {
    final IpCallMenuFragment fragment;

    ResetMenuAnimationListener(final IpCallMenuFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);

        fragment.content.setScaleY(1.f);
        fragment.content.setScaleX(1.f);
        fragment.content.setAlpha(1.f);
        fragment.animating = false;
    }
}
