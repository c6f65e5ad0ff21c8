package fi.dormeza.vowifi.application.ipcall;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.application.engine.CallEngine;
import fi.dormeza.vowifi.application.settings.EngineConfig;

import ir.mci.vowifi.R;

public final class IpCallFragment extends BaseCallFragment {
	CallHeaderFragment headerFragment;
	private IpCallMenuFragment menuFragment;
	CallFooterFragment footerFragment;
	DialpadFragment dialpadFragment;

	public static final IpCallFragment newInstance() {
		return new IpCallFragment();
	}

	/** Touch overlay that captures swipes while a call is ringing **/
	private View touchOverlay;
	private AcceptCallTouchHandler touchHandler;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.ip_call_fragment, null);
		touchOverlay = root.findViewById(R.id.touch_capture_overlay);
		
		// Try to use a custom device background
		if (EngineConfig.getProfileBoolean(
				"uses_device_backgroud_image_in_call_ui", true)) {
			ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself first so the wallpaper layering runs
							// once, after the first layout, and not on every later pass.
							root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
							try {
								// Layer 0 is the wallpaper and layer 1 the view's own background,
								// so the existing background is drawn on top of the wallpaper.
								Drawable background[] = new Drawable[2];
								background[0] = wallpaperManager.getDrawable();
								// With no wallpaper drawable the view keeps its own background
								// unchanged.
								if (background[0] == null) {
									return;
								} else {
									background[1] = root.findViewById(R.id.background_imageview).getBackground();
									root.findViewById(R.id.background_imageview).setBackground(new LayerDrawable(background));
								}
							} catch (final Exception e) {
							}
						}
					});
		}
		
		// Children restored with this fragment are reused; new ones are added only when there are none.
		headerFragment = (CallHeaderFragment) getChildFragmentManager().findFragmentById(R.id.ipcall_header_container);
		menuFragment = (IpCallMenuFragment) getChildFragmentManager().findFragmentById(R.id.ipcall_menu_container);
		footerFragment = (CallFooterFragment) getChildFragmentManager().findFragmentById(R.id.ipcall_footer_container);
		dialpadFragment = (DialpadFragment) getChildFragmentManager().findFragmentById(R.id.ipcall_dialpad_container);
		if (headerFragment == null) {
			headerFragment = new CallHeaderFragment();
			menuFragment = new IpCallMenuFragment();
			footerFragment = new CallFooterFragment();
			dialpadFragment = new DialpadFragment();
			getChildFragmentManager().beginTransaction()
					.add(R.id.ipcall_header_container, headerFragment)
					.add(R.id.ipcall_footer_container, footerFragment)
					.add(R.id.ipcall_menu_container, menuFragment)
					.add(R.id.ipcall_dialpad_container, dialpadFragment).commit();
		}

		headerFragment.clickListener = new CallHeaderFragment.OnHeaderClickListener() {
			@Override
			public void onHeaderClick() {
				if (dialpadFragment.isContentVisible()) {
					toggleControls();
				}
			}
		};

		// Menu listener
		menuFragment.listener = new IpCallMenuFragment.IpCallMenuListener() {
			@Override
			public void onSpeakerClicked() {
				CallEngine.setSpeakerOn(!CallEngine.isSpeakerOn());
			}

			@Override
			public void onMuteClicked() {
				CallEngine.setMuted(!CallEngine.isMuted());
			}

			@Override
			public void onHoldClicked() {
				// Resuming a locally held call while another call exists is refused with a toast
				// instead of a resume.
				if (CallEngine.hasOtherCalls()
						&& CallEngine.getActiveCall().isLocallyHeld()) {
					// Can't unhold if other calls are active!
					showToast(R.string.ipcall_toast_end_other_calls_before_unhold);
				} else {
					RcsCall call = CallEngine.getActiveCall();
					if (call != null) {
						if (call.isLocallyHeld()) {
							call.resume();
						} else {
							call.hold();
						}
					}
				}
			}

			@Override
			public void onDialpadClicked() {
				toggleControls();
			}
		};

		// A fresh creation waits 500 ms before showing header, menu and footer; the animation
		// flags are true only when this is the only call.
		if (savedInstanceState == null) {
			// If creating from scratch, show the initial call screen after a timeout
			root.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delayed task checks isAdded() first, since the fragment may have gone away
					// during the 500 ms wait.
					if (isAdded()) {
						// Check if it's the only call
						boolean onlyCall = CallEngine.getCallCount() == 1;

						// Show the ui
						headerFragment.showHeader(onlyCall);
						showControls(onlyCall);
						dialpadFragment.hideDialpad(false);
						footerFragment.showFooterContent(onlyCall);
					}
				}
			}, 500);
		} else {
			// States are already known, don't need any timeout; the restored children's views are
			// made after this view, so they are shown once it is attached.
			root.post(new Runnable() {
				@Override
				public void run() {
					headerFragment.showHeader(false);
					showControls(false);
					dialpadFragment.hideDialpad(false);
					footerFragment.showFooterContent(false);
				}
			});
		}

		root.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed only while the dialpad content is visible, so that it closes the
				// dialpad; otherwise the event passes on.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& dialpadFragment.isContentVisible()) {
					toggleControls();
					return true;

				}
				return false;
			}
		});

		return root;
	}

	private void showControls(boolean animate) {
		// The menu appears only for an active call while no incoming call rings, so it never
		// covers the ringing screen.
		if (!CallEngine.isCallRinging()
				&& CallEngine.getActiveCall() != null) {
			menuFragment.showMenu(animate);
		}
	}

	private void showToast(final int resId) {
		Toast toast = Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_SHORT);
		// The toast sits at the top, 200 px down, away from the footer and dialpad area.
		toast.setGravity(Gravity.TOP, 0, 200);
		toast.show();
	}

	/*
	 * Toggle controls (menu, dialpad)
	 */
	final void toggleControls() {
		// getView() is the fragment's root view; with no view there is nothing to post animations on.
		if (getView() != null) {
			if (!dialpadFragment.isContentVisible()) {
				// Hide ui elements
				menuFragment.hideMenu(true);

				// Arrange animations
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							headerFragment.showInCallHeader();
							if (!footerFragment.isDetached() && footerFragment.getView() != null) {
								footerFragment.getView().findViewById(R.id.footer_bottom_padding).setVisibility(View.GONE);
							}
						}
					}
				}, 200);
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							dialpadFragment.showDialpad(true);
						}
					}
				}, 400);

			} else {
				// Hide ui elements
				dialpadFragment.hideDialpad(true);

				// Translate animations
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							headerFragment.showFullHeader();
							if (!footerFragment.isDetached() && footerFragment.getView() != null) {
								footerFragment.getView().findViewById(R.id.footer_bottom_padding).setVisibility(View.VISIBLE);
							}
							showControls(true);
						}
					}

				}, 300);

			}
		}
	}

	@Override
	public void onEngineStateChanged() {
		
		RcsCall currentCall = CallEngine.getCurrentCall();
		if (currentCall != null) {
			// Zero calls also counts as the only call here, so the hide animations still play.
			boolean isOnlyCall = CallEngine.getCallCount() <= 1;
			RcsCall.CallState callState = currentCall.getState();
			if (callState == RcsCall.CallState.RCS_CALL_STATE_DISCONNECTING) {
				// Hide menu and dialpad
				menuFragment.hideMenu(isOnlyCall);
				dialpadFragment.hideDialpad(isOnlyCall);
				footerFragment.hideFooterContent(isOnlyCall);
			} else if (callState == RcsCall.CallState.RCS_CALL_STATE_CONNECTED) {
				// Show menu
				if (!dialpadFragment.isContentVisible()) {
					showControls(isOnlyCall);
				}

				// Show error toast
				if (currentCall.getError() != 0) {
					showToast(R.string.ipcall_toast_call_error);
				}
			}

			// Accept call handler
			if (callState == RcsCall.CallState.RCS_CALL_STATE_RINGING) {
				// The touch handler is made once per ringing period; later resumes while still
				// ringing reuse it.
				if (touchHandler == null) {
					touchHandler = new AcceptCallTouchHandler(getContext());
					touchOverlay.setVisibility(View.VISIBLE);
					touchOverlay.setOnTouchListener(touchHandler);
					touchHandler.addListener(headerFragment);
					touchHandler.addListener(footerFragment);
				}
			} else {
				// Listeners are removed and the overlay is detached before the handler is dropped,
				// so swipes no longer reach the header or footer.
				if (touchHandler != null) {
					touchHandler.removeListener(footerFragment);
					touchHandler.removeListener(headerFragment);
					touchHandler = null;
					touchOverlay.setOnTouchListener(null);
				}
				// The overlay is hidden in every non-ringing state, even if no handler was ever
				// made.
				touchOverlay.setVisibility(View.GONE);
			}
		}
	}

}
