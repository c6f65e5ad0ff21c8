package fi.dormeza.vowifi.application.ipcall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.dormeza.vowifi.application.engine.CallEngine;

/**
 * Base for call screen fragments: every engine and swipe callback defaults to a no-op, so
 * subclasses override only what they need.
 */
public abstract class BaseCallFragment extends Fragment implements CallEngine.CallEngineListener, AcceptCallTouchHandler.SwipeListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onEngineStateChanged() {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onReject() {
	}

	@Override
	public void onRejectProgress(int progress, int total) {
	}

	@Override
	public void onAccept() {
	}

	@Override
	public void onAcceptProgress(int progress, int total) {
	}

	View content;

	/* Check if content is visible **/
	final boolean isContentVisible() {
		// True only while the fragment is attached and visible, and its content is set and
		// VISIBLE; content stays null unless a subclass assigns it.
		return !isDetached() && isVisible() && content != null && content.getVisibility() == View.VISIBLE;
	}

	/*
	 * Fragment lifecycle
	 */
	@Override
	public void onResume() {
		super.onResume();
		CallEngine.addListener(this);
		// onEngineStateChanged is called here, after the listener is registered, so each subclass
		// refreshes its UI right after it starts listening.
		onEngineStateChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is removed on onPause() so engine callbacks stop while the fragment is not
		// resumed.
		CallEngine.removeListener(this);
	}

}
