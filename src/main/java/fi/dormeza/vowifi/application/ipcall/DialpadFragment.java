/*
 * Hosts the in-call dialpad that sends DTMF tones to the active call, and shows or hides it with a
 * scale-and-fade animation. Pressing a button starts the tone for its label's first character and
 * releasing it cancels that tone. The dialpad starts hidden and disabled, and showDialpad and
 * hideDialpad switch it, each doing nothing if the content is already in the requested state.
 * After a hide the dialpad is reset, and RestorePanelAnimatorListener returns scale and alpha to
 * normal after a show.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.application.engine.CallEngine;
import fi.dormeza.vowifi.application.utils.Dialpad;
import fi.dormeza.vowifi.application.utils.DialpadButton;

import ir.mci.vowifi.R;

public final class DialpadFragment extends PanelFragment {
    private Dialpad dialpad;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ip_call_dialpad_fragment, null);
        // content is the inherited panel view that the show, hide and restore code all operate on.
        content = view.findViewById(R.id.dialpad_content_wrapper);

        dialpad = (Dialpad) view.findViewById(R.id.dialpad);
        dialpad.setDtmfModeEnabled(true); 
        dialpad.setOnDialpadButtonClickListener(new Dialpad.OnDialpadButtonClickListener() {
            @Override
            public void onButtonPressed(DialpadButton button) {
                // With no active call, the press sends nothing.
                RcsCall call = CallEngine.getActiveCall();
                if (call != null) {
                    call.sendDtmf(button.getText().charAt(0));
                }
            }

            @Override
            public void onButtonReleased(DialpadButton dialpadButton) {
                RcsCall call = CallEngine.getActiveCall();
                if (call != null) {
                    call.cancelDtmf(dialpadButton.getText().charAt(0));
                }
            }
        });

        // Starts disabled and invisible; INVISIBLE keeps its layout space, and showDialpad is
        // needed to display it.
        content.setEnabled(false);
        content.setVisibility(View.INVISIBLE);

        return view;
    }

    public final void hideDialpad(boolean animated) {
        // Does nothing when the fragment is detached or has no view, because content would
        // be missing.
        if (!isDetached() && getView() != null) {
            // Only acts on visible content, so repeated hide calls do nothing.
            if (content.getVisibility() == View.VISIBLE) {
                // Disabled before the 300 ms animation starts rather than when it ends.
                content.setEnabled(false);
                if (animated) {
                    content.setVisibility(View.VISIBLE);
                    content
                            .animate()
                            .scaleX(0.2f)
                            .scaleY(0.2f)
                            .alpha(0.0f)
                            .setDuration(300)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // Dialpad state is reset only after the shrink finishes, then
                                    // the content is hidden while keeping its layout space.
                                    dialpad.reset();
                                    content.setVisibility(View.INVISIBLE);
                                }
                            });
                } else {
                    dialpad.reset();
                    content.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Mirror of hideDialpad: grows the dialpad back from the shrink-and-fade and enables it.
     */
    public final void showDialpad(boolean animated) {
        if (!isDetached() && getView() != null) {
            if (content.getVisibility() != View.VISIBLE) {
                content.setEnabled(true);
                content.setVisibility(View.VISIBLE);
                if (animated) {
                    // Starting values match the end state of the animated hide, so the two
                    // animations mirror each other.
                    content.setScaleX(0.2f);
                    content.setScaleY(0.2f);
                    content.setAlpha(0.0f);
                    content
                            .animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .alpha(1.0f)
                            .setDuration(300)
                            .setInterpolator(new DecelerateInterpolator())
                            .setListener(new RestorePanelAnimatorListener(this));
                } else {
                    // The listener is called directly with a null animator; the adapter's base
                    // method ignores it, and scale and alpha are set back to 1 in case an earlier
                    // animated hide left them at 0.2 and 0.
                    new RestorePanelAnimatorListener(this).onAnimationEnd(null);
                }
            }
        }
    }

}
