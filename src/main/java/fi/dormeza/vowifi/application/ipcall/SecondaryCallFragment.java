/*
 * Hosts the secondary call view by embedding a SecondaryMenuFragment in a child container and
 * wiring its hold button to CallEngine. A hold press either swaps calls or, when several calls
 * exist and the active call is held locally, shows a toast instead. Engine state changes are
 * passed on as a refresh of the secondary contact name shown by the child menu.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.application.engine.CallEngine;

import ir.mci.vowifi.R;

public final class SecondaryCallFragment extends BaseCallFragment {

    /**
     * Child fragment holding the secondary call menu.
     */
    private SecondaryMenuFragment secondaryMenu;

    public static final SecondaryCallFragment newInstance() {
        return new SecondaryCallFragment();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ip_secondary_call_fragment, null);

        // A child menu restored with the fragment is reused; otherwise a new one is added.
        secondaryMenu = (SecondaryMenuFragment) getChildFragmentManager().findFragmentById(R.id.ipcall_secondary_button_container);
        if (secondaryMenu == null) {
            secondaryMenu = new SecondaryMenuFragment();
            getChildFragmentManager().beginTransaction().add(R.id.ipcall_secondary_button_container, secondaryMenu).commit();
        }
        // Assigned on every view creation, including for a restored child menu, because listener
        // is a plain field that is not saved with the fragment.
        secondaryMenu.listener = new SecondaryMenuFragment.SecondaryMenuListener() {
            @Override
            public void onHoldClicked() {
                // The swap is refused only when more than one call exists and the active call is
                // held locally; the toast appears near the top, 200 pixels down.
                if (CallEngine.hasMultipleCalls() && CallEngine.getActiveCall() != null && CallEngine.getActiveCall().isLocallyHeld()) {
                    final String errorText = getString(R.string.ipcall_toast_end_other_calls_before_unhold);
                    final Toast toast = Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                } else {
                    // In every other case, including a single call or no active call, the press
                    // goes to CallEngine.swapCalls.
                    CallEngine.swapCalls();
                }
            }
        };

        if (savedInstanceState == null) {
            view.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (isAdded()) {
                        return;
                    }
                }
            }, 500L);
        }

        return view;
    }

    @Override
    public final void onEngineStateChanged() {
        // A connected secondary call held on either side triggers a name refresh here;
        // disconnecting and other states skip it.
        final RcsCall call = CallEngine.getSecondaryCall();
        if (null != call) {
            final RcsCall.CallState callState = call.getState();
            if (RcsCall.CallState.RCS_CALL_STATE_DISCONNECTING != callState) {
                if (RcsCall.CallState.RCS_CALL_STATE_CONNECTED == callState) {
                    if (call.isRemotlyHeld() || call.isLocallyHeld()) {
                        secondaryMenu.updateContactName();
                    }
                }
            }
        }
        // Refreshes the name whenever the child menu exists, whatever the call state;
        // updateContactName itself does nothing when there is no secondary call.
        if (null != secondaryMenu) {
            secondaryMenu.updateContactName();
        }
    }
}
