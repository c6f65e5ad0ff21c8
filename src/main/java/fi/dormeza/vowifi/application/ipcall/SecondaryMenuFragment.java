/*
 * Shows the secondary call's display number together with a hold button. A press goes to
 * SecondaryMenuListener, if one is set, and the number is then read again from CallEngine's
 * secondary call; onEngineStateChanged does the same refresh. With no secondary call, the text
 * keeps its previous value.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.application.engine.CallEngine;

import ir.mci.vowifi.R;

/**
 * This fragment controls the menu of the secondary IP call fragment.
 */
public final class SecondaryMenuFragment extends BaseCallFragment {
    private TextView holdButton;

    private TextView contactNameText;

    /**
     * Assigned by SecondaryCallFragment; while it is null, presses only refresh the number.
     */
    SecondaryMenuListener listener;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ip_call_secondary_menu_fragment, null);

        contactNameText = view.findViewById(R.id.contact_name);
        holdButton = view.findViewById(R.id.ipcall_hold_button);
        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                if (listener != null) {
                    listener.onHoldClicked();
                }
                updateContactName();
            }
        });

        return view;
    }

    @Override
    public final void onEngineStateChanged() {
        updateContactName();
    }

    /**
     * Needs onCreateView to have run, because contactNameText is assigned there; the text comes
     * from CallEngine.getCallPartyInfo for the secondary call.
     */
    public final void updateContactName() {
        final RcsCall call = CallEngine.getSecondaryCall();
        if (call != null) {
            contactNameText.setText(CallEngine.getCallPartyInfo(call).getDisplayNumber());
        }
    }

    public interface SecondaryMenuListener {
        void onHoldClicked();
    }
}
