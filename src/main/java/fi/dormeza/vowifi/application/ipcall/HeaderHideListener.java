/*
 * Waits for the end of hideFooterContent's slide, then makes the fragment's content invisible, so
 * the content stays visible while it moves.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HeaderHideListener extends AnimatorListenerAdapter {

    final CallFooterFragment fragment;

    HeaderHideListener(CallFooterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        fragment.content.setVisibility(View.INVISIBLE);
    }
}
