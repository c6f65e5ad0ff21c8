/*
 * Shows the call header: the other party's number, name and photo, and a status line with the call
 * state or the running call duration. Each engine state change, and each one-second tick while
 * resumed, reads the incoming call, falling back to the active call, from CallEngine and refreshes
 * the views. The content starts invisible and disabled until showHeader reveals it.
 * showInCallHeader and showFullHeader swap between the minimized and full layouts as the dialpad
 * opens and closes. Reject swipe progress fades the content, and accept or reset restores full
 * opacity.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.CallEngine;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.utils.ContactInfo;
import fi.dormeza.vowifi.application.utils.ContactPhotoImageView;
import fi.dormeza.vowifi.application.utils.DurationFormat;
import fi.dormeza.vowifi.application.utils.TextViewUtils;
import fi.dormeza.vowifi.application.utils.ViewUtils;

import ir.mci.vowifi.R;

import java.util.Date;

public final class CallHeaderFragment extends BaseCallFragment {

	public interface OnHeaderClickListener {
		void onHeaderClick();
	}

	/**
	 * Assigned by the owning fragment; header clicks are forwarded only when it is non-null.
	 */
	OnHeaderClickListener clickListener;
	private CallQualityIndicator qualityIndicator;
	TextView titleView;
	TextView minimizedTitleView;
	TextView subtitleView;
	private TextView statusView;
	ContactInfo contact;
	ContactPhotoImageView photoView;
	/**
	 * True while the minimized layout is shown, so updatePhoto loads the photo but leaves it
	 * hidden.
	 */
	boolean headerHidden;
	/**
	 * True when the last status seen was not CONNECTED, so the first connected tick animates the
	 * duration text and later ticks set it plainly.
	 */
	private boolean notConnected;
	/**
	 * Kept from the last call seen and not cleared when no call remains, so the ended status can
	 * still report busy.
	 */
	private int lastErrorCode = 0;

	ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			// Refreshes the photo before each draw; returning true lets the draw go ahead, and an
			// OutOfMemoryError while loading is swallowed.
			try {
				updatePhoto();
			} catch (final OutOfMemoryError e) {
			}
			return true;
		}
	};

	/*
	 * Fragment lifecycle
	 */
	private Handler uiHandler = new Handler();
	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			updateStatus();
			// Reschedules itself every second to keep the call duration text current until onPause()
			// removes it.
			uiHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The base onResume has already registered the listener and refreshed once; the first tick
		// follows one second later.
		uiHandler.postDelayed(tickRunnable, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the self-rescheduling tick, otherwise it would keep updating a paused fragment.
		uiHandler.removeCallbacks(tickRunnable);
	}

	// Initialization
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ip_call_header_fragment, null);
		titleView = (TextView) view.findViewById(R.id.ipcall_title_textview);
		minimizedTitleView = (TextView) view.findViewById(R.id.ipcall_minimized_title_textview);
		subtitleView = (TextView) view.findViewById(R.id.ipcall_subtitle_textview);
		statusView = (TextView) view.findViewById(R.id.ipcall_status_textview);
		qualityIndicator = (CallQualityIndicator) view.findViewById(R.id.quality_indicator);
		content = view.findViewById(R.id.header_content_wrapper);
		photoView = (ContactPhotoImageView) view.findViewById(R.id.contact_photo_imageview);

		// Texts start empty and the content starts hidden and disabled until onEngineStateChanged
		// and showHeader fill and reveal them.
		titleView.setText("");
		minimizedTitleView.setText("");
		subtitleView.setText("");
		statusView.setText("");

		content.setClickable(true);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (clickListener != null) {
					clickListener.onHeaderClick();
				}
			}
		});
		content.setEnabled(false);
		content.setVisibility(View.INVISIBLE);
		return view;
	}

	/*
	 * Handle accept/reject events
	 * 
	 * @see fi.dormeza.vowifi.application.ipcall.AcceptCallTouchHandler.SwipeListener#onAcceptProgress(int, int)
	 */
	@Override
	public void onAcceptProgress(int progress, int total) {
		content.setAlpha(1.0F);
	}

	@Override
	public void onRejectProgress(int progress, int total) {
		// Fades the content as the reject swipe advances, e.g. progress 30 of total 120 gives
		// alpha 0.75.
		content.setAlpha(1.0F - ((float) progress / total));
	}

	@Override
	public void onAccept() {
		// Do nothing
	}

	@Override
	public void onReject() {
	}

	@Override
	public void onReset() {
		content.setAlpha(1.0F);
	}

	/** Shows the header, sliding it down from the top when animated **/
	public void showHeader(boolean animate) {
		// Runs only if the content is not already visible, so repeated calls do not restart the
		// animation.
		if (!isDetached() && getView() != null && content.getVisibility() != View.VISIBLE) {
			content.setEnabled(true);

			if (animate) {
				// Start from top
				content.setTranslationY(-content.getHeight());
				// A partly faded alpha left by a reject swipe, e.g. 0.4, is kept as the start
				// value; full opacity starts from 0 instead.
				content.setAlpha(content.getAlpha() < 1.0F ? content.getAlpha() : 0.0F);
				content.setVisibility(View.VISIBLE);
				content
						.animate()
						.translationY(0)
						.alpha(1.0F)
						.setDuration(500)
						.setInterpolator(new DecelerateInterpolator())
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(final Animator animation) {
								super.onAnimationEnd(animation);
								// Pins the final position and opacity once the 500 ms slide-in
								// ends.
								content.setTranslationY(0);
								content.setAlpha(1.0F);
							}
						});
			} else {
				content.setVisibility(View.VISIBLE);
				getView().setVisibility(View.VISIBLE);
			}
		}
	}

	/** Switches to the minimized header shown while the dialpad is open **/
	void showInCallHeader() {
		if (!isDetached() && getView() != null) {
			// The minimized title is hidden first and fades in 200 ms later, while the full-size
			// views are removed at once.
			minimizedTitleView.setVisibility(View.INVISIBLE);
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					ViewUtils.animateVisibility(minimizedTitleView, View.VISIBLE);
				}
			}, 200);
			titleView.setVisibility(View.GONE);
			subtitleView.setVisibility(View.GONE);
			getView().findViewById(R.id.header_top_padding).setVisibility(View.GONE);
			photoView.setVisibility(View.GONE);
			getView().findViewById(R.id.ipcall_application_identifier_textview).setVisibility(View.GONE);
			// Stops updatePhoto from showing the photo again while minimized.
			headerHidden = true;
		}
	}

	/** Restores the full header after the dialpad is closed **/
	void showFullHeader() {
		if (!isDetached() && getView() != null) {
			getView().findViewById(R.id.header_top_padding).setVisibility(View.VISIBLE);
			titleView.setVisibility(View.INVISIBLE);
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					ViewUtils.animateVisibility(titleView, View.VISIBLE);
				}
			}, 200);
			minimizedTitleView.setVisibility(View.GONE);
			// hasDistinctSubtitle reads contact without a null check, so this line needs a contact
			// set by onEngineStateChanged.
			subtitleView.setVisibility(hasDistinctSubtitle() ? View.VISIBLE : View.GONE);
			// The photo returns only if the contact has one; otherwise it stays gone.
			if (contact != null && contact.hasPhoto(RcsApplication.getAppContext())) {
				photoView.setVisibility(View.VISIBLE);
			}
			getView().findViewById(R.id.ipcall_application_identifier_textview).setVisibility(View.VISIBLE);
			headerHidden = false;
		}
	}

	@Override
	public void onEngineStateChanged() {
		// The incoming call takes priority, so a ringing call is shown over an ongoing one.
		RcsCall call = CallEngine.getIncomingCall();
		if (call == null) {
			call = CallEngine.getActiveCall();
		}
		
		if (call == null) {
			contact = null;
		} else {
			contact = VoWifiEngine.lookupContact(call.getMsisdn());
			lastErrorCode = call.getError();
		}
		// Runs after contact is reassigned, so the photo always matches the call just read.
		updatePhoto();

		if (contact == null) {
			// No contact information, clear the texts
			titleView.setText("");
			minimizedTitleView.setText("");
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
		} else {
			// Found contact information
			titleView.setText(contact.getDisplayNumber());
			minimizedTitleView.setText(contact.getDisplayNumber());
			subtitleView.setText(contact.getDisplayName());
			// The name line is shown only when it differs from the number, e.g. a contact whose
			// display name equals the number shows one line.
			subtitleView.setVisibility(hasDistinctSubtitle() ? View.VISIBLE : View.GONE);
		}
		updateStatus();

		if (CallEngine.getActiveCall() != null) {
			// update call quality indicator
			qualityIndicator.setCallQualityMaxValue(100);
			qualityIndicator.setCallQuality(60);
			ViewUtils.animateVisibility(qualityIndicator, View.GONE);
		} else {
			qualityIndicator.setVisibility(View.GONE);
		}
	}

	private void updatePhoto() {
		if (contact == null || !contact.hasPhoto(RcsApplication.getAppContext())) {
			photoView.setVisibility(View.GONE);
		} else {
			// set photouri
			photoView.setPhotoUri(contact.photoUri);
			photoView.loadPhoto();
			if (!headerHidden) {
				ViewUtils.animateVisibility(photoView, View.VISIBLE);
			}
		}
	}

	final boolean hasDistinctSubtitle() {
		// Compares the contact's display number and display name; contact must be non-null here.
		return !contact.getDisplayNumber().equals(
				contact.getDisplayName());
	}

	private void updateStatus() {
		RcsCall call = CallEngine.getIncomingCall();
		if (call == null) {
			call = CallEngine.getActiveCall();
		}

		if (call != null) {
			switch (call.getState()) {
			case RCS_CALL_STATE_DISCONNECTING:
			case RCS_CALL_STATE_ENDED:
				// While another outgoing call is pending, an ending call shows dialing, so the
				// status already reflects the next call.
				if (CallEngine.isOutgoingCallPending()) {
					TextViewUtils.setTextAnimated(statusView, getString(R.string.ipcall_status_call_dialing));
				} else {
					if (lastErrorCode == 486 || lastErrorCode == 603) // BUSY
					{
						TextViewUtils.setTextAnimated(statusView, "Busy");
					} else {
						TextViewUtils.setTextAnimated(statusView, getString(R.string.ipcall_status_call_ended));
					}
				}
				break;
			case RCS_CALL_STATE_DIALLING:
				TextViewUtils.setTextAnimated(statusView, getString(R.string.ipcall_status_call_dialing));
				break;
			case RCS_CALL_STATE_RINGING:
				TextViewUtils.setTextAnimated(statusView, getString(R.string.ipcall_status_incoming_call));
				break;
			case RCS_CALL_STATE_CONNECTED:
				if (call.isLocallyHeld() && call.isRemotlyHeld()) {
					TextViewUtils.setTextAnimated(statusView, getString(R.string.ipcall_status_on_hold_both));
				} else if (call.isLocallyHeld()) {
					TextViewUtils.setTextAnimated(statusView, getString(R.string.ipcall_status_on_hold));
				} else if (call.isRemotlyHeld()) {
					TextViewUtils.setTextAnimated(statusView, getString(R.string.ipcall_status_on_hold_remotely));
				} else {
					// Duration in milliseconds since the call start, e.g. a call started 65000 ms
					// ago passes 65000 to the formatter.
					long duration = new Date().getTime() - call.getStartTime().getTime();
					if (notConnected) {
						TextViewUtils.setTextAnimated(statusView, DurationFormat.format(duration));
					} else {
						statusView.setText(DurationFormat.format(duration));
					}
				}
				break;
			case RCS_CALL_STATE_CONNECTING:
				TextViewUtils.setTextAnimated(statusView, getString(R.string.ipcall_status_answering));
				break;
			default:
				break;
			}
			// Recorded after the text is set, so the next tick knows whether the call has just
			// become connected.
			notConnected = call.getState() != RcsCall.CallState.RCS_CALL_STATE_CONNECTED;
		}
	}
}
