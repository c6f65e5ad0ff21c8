/*
 * Hides its view once the fade-out animation ends, so the faded unread indicator stays gone
 * instead of returning at full opacity; start and repeat do nothing.
 */
package fi.dormeza.vowifi.application.messaging;

import android.view.View;
import android.view.animation.Animation;

final class FadeOutAnimationListener implements Animation.AnimationListener {
	final ChatAdapter adapter;
	final View view;

	FadeOutAnimationListener(ChatAdapter a, View v) {
		adapter = a;
		view = v;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
