/*
 * Shows the in-call button row for speaker, dialpad, mute and hold, and passes each press to an
 * IpCallMenuListener set by the owning code. After a speaker or mute press, that button is
 * repainted from CallEngine's current state, and onEngineStateChanged repaints speaker, mute and
 * hold together. hideMenu and showMenu switch the content wrapper's visibility, optionally with a
 * 200 ms scale-and-fade animation. They share the animating flag with ResetMenuAnimationListener,
 * so a hide is not started while an animation runs, and both do nothing unless the fragment is
 * attached, which attachedActivity tracks.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.application.engine.CallEngine;
import fi.dormeza.vowifi.application.settings.EngineConfig;

import ir.mci.vowifi.R;

/**
 * This fragment controls the in-call menu buttons of the IP call fragment.
 */
public final class IpCallMenuFragment extends BaseCallFragment {

    private ImageButton speakerButton;

    private ImageButton dialpadButton;

    private ImageButton muteButton;

    private ImageButton holdButton;

    /**
     * Receives the button presses and may stay null; in that case dialpad and hold presses do
     * nothing, and speaker and mute presses only repaint their button.
     */
    IpCallMenuListener listener;

    /** True while the menu's hide or show animation runs. */
    boolean animating;

    /**
     * Set in onAttach and cleared in onDetach; hideMenu and showMenu do nothing while it is null.
     */
    private Activity attachedActivity;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        attachedActivity = getActivity();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        attachedActivity = null;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout parameters are not resolved
        // against container.
        final View view = inflater.inflate(R.layout.ip_call_menu_fragment, null);

        speakerButton = view.findViewById(R.id.ipcall_speaker_button);
        dialpadButton = view.findViewById(R.id.ipcall_dialpad_button);
        muteButton = view.findViewById(R.id.ipcall_mute_button);
        holdButton = view.findViewById(R.id.ipcall_hold_button);

        // The profile flag defaults to false when unset, so hold starts hidden; only
        // updateHoldButtonState can show it again, and only while the same flag is true.
        if (!EngineConfig.getProfileBoolean("network_supports_hold", false)) {
            holdButton.setVisibility(View.GONE);
        }

        content = view.findViewById(R.id.menu_content_wrapper);

        // The dialpad gets the unselected tint once here; nothing in this class ever gives it the
        // selected tint.
        dialpadButton.setColorFilter(android.support.v4.content.ContextCompat
            .getColor(getContext(), R.color.voip_button_drawable_unselected));

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                if (listener != null) {
                    listener.onSpeakerClicked();
                }
                // Repainting runs after the listener returns, so the tint shows whatever
                // CallEngine reports at that moment; a change made later appears on the next
                // onEngineStateChanged.
                updateSpeakerState();
            }
        });

        dialpadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                if (listener != null) {
                    listener.onDialpadClicked();
                }
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                if (listener != null) {
                    listener.onMuteClicked();
                }
                updateMuteState();
            }
        });

        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                if (listener != null) {
                    listener.onHoldClicked();
                }
            }
        });

        // The menu starts hidden and disabled until showMenu is called; INVISIBLE rather than GONE
        // keeps its space in the layout.
        content.setEnabled(false);
        content.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * The selected state mirrors CallEngine.isSpeakerOn, and the tint is chosen from that selected
     * state.
     */
    private void updateSpeakerState() {
        speakerButton.setSelected(CallEngine.isSpeakerOn());
        speakerButton.setColorFilter(getResources().getColor(speakerButton.isSelected()
            ? R.color.voip_button_drawable_selected : R.color.voip_button_drawable_unselected));
    }

    private void updateMuteState() {
        muteButton.setSelected(CallEngine.isMuted());
        muteButton.setColorFilter(getResources().getColor(muteButton.isSelected()
            ? R.color.voip_button_drawable_selected : R.color.voip_button_drawable_unselected));
    }

    @Override
    public final void onEngineStateChanged() {
        updateSpeakerState();
        updateMuteState();
        updateHoldButtonState();
    }

    /**
     * Acts only on a visible, attached menu that is not already animating. It disables the content
     * first so presses are ignored during the 200 ms accelerating shrink to 0.2 scale and zero
     * alpha; the end callback clears animating and sets INVISIBLE, leaving the shrunk scale and
     * alpha for showMenu to reset.
     */
    public final void hideMenu(final boolean animate) {
        if (!animating && attachedActivity != null && content.getVisibility() == View.VISIBLE) {
            content.setEnabled(false);

            if (animate) {
                content.setVisibility(View.VISIBLE);
                animating = true;
                content.animate()
                    .scaleX(0.2f)
                    .scaleY(0.2f)
                    .alpha(0.f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);

                            animating = false;
                            content.setVisibility(View.INVISIBLE);
                        }
                    });
            }
            else {
                content.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Mirror of hideMenu: grows the menu back from hideMenu's 0.2 scale and zero alpha.
     */
    public final void showMenu(final boolean animate) {
        if (attachedActivity != null && content.getVisibility() != View.VISIBLE) {
            content.setEnabled(true);
            content.setVisibility(View.VISIBLE);
            if (animate) {
                content.setScaleX(0.2f);
                content.setScaleY(0.2f);
                content.setAlpha(0.f);
                // Cleared by ResetMenuAnimationListener when the grow animation ends.
                animating = true;
                content.animate()
                    .scaleX(1.f)
                    .scaleY(1.f)
                    .alpha(1.f)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new ResetMenuAnimationListener(this));
            }
            else {
                // Without animation, the end callback is called directly with a null animator,
                // restoring scale and alpha to 1 so a menu left shrunk by an animated hide appears
                // at full size.
                new ResetMenuAnimationListener(this).onAnimationEnd(null);
            }
        }
    }


    /**
     * Hold is shown only when the IP call state is 1, an active call exists and the profile flag
     * is true; selected means the active call is held locally. When the state is 1 with a call but
     * the flag is false, visibility is left as it was, which keeps the GONE set in onCreateView.
     */
    private void updateHoldButtonState() {
        final int state = CallEngine.getIpCallState();
        final RcsCall call = CallEngine.getActiveCall();

        if (state == 1 && call != null) {
            final boolean hold = call.isLocallyHeld();

            if (EngineConfig.getProfileBoolean("network_supports_hold", false)) {
                holdButton.setVisibility(View.VISIBLE);
                holdButton.setSelected(hold);
                holdButton.setColorFilter(getResources().getColor(holdButton.isSelected()
                    ? R.color.voip_button_drawable_selected : R.color.voip_button_drawable_unselected));
            }
        } else {
            holdButton.setVisibility(View.GONE);
        }
    }

    /**
     * The speaker and mute buttons re-read CallEngine right after their callback returns, so these
     * callbacks decide what the repaint shows.
     */
    public interface IpCallMenuListener {
        void onDialpadClicked();

        void onMuteClicked();

        void onSpeakerClicked();

        void onHoldClicked();
    }
}
