/*
 * Keeps the Java RcsCall wrappers for one user agent, keyed by native call handle, and fans native
 * call events out to registered IRcsCall listeners. Calls created here, found through native
 * lookups, or named in an event all go through the map, so each handle maps to one wrapper until a
 * CALL_REMOVED event drops it. onCallEvent translates the event id, decodes new and previous
 * states from the payload, notifies listeners and only then removes ended calls.
 */
package fi.dormeza.rcssdk;

import fi.dormeza.rcssdk.utils.RcsFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RcsCalls {
    private static final String DTAG = "RcsCalls";
    /**
     * Filled by create, lookups and events; entries leave only on CALL_REMOVED.
     */
    private final HashMap<Long, RcsCall> mCalls = new HashMap<>();
    /**
     * A plain list, so adding the same listener twice delivers each event twice and removeListener
     * drops one copy.
     */
    private final List<IRcsCall> mCallListeners = new ArrayList<>();
    private final long mUserAgentHandle;

    @SuppressWarnings("unused")
    RcsCalls(RcsUseragent rcsUseragent) {
        mUserAgentHandle = rcsUseragent.getHandler();

    }

    public void addListener(IRcsCall listener) {
        mCallListeners.add(listener);
    }

    public RcsCall create(String msisdn) {
        long handle = rcsCallsCreate(mUserAgentHandle, msisdn);
        // A 0 handle means the native create failed; nothing is cached then.
        if (handle == 0) {
            return null;
        }
        RcsCall call = new RcsCall(handle);
        mCalls.put(handle, call);
        return call;
    }

    public RcsCall createVoip(String msisdn) {
        long handle = rcsCallsCreateVoip(mUserAgentHandle, msisdn);
        if (handle == 0) {
            return null;
        }
        RcsCall call = new RcsCall(handle);
        mCalls.put(handle, call);
        return call;
    }

    public RcsCall createVs(String msisdn) {
        long handle = rcsCallsCreateVs(mUserAgentHandle, msisdn);
        if (handle == 0) {
            return null;
        }
        RcsCall call = new RcsCall(handle);
        mCalls.put(handle, call);
        return call;
    }

    public RcsCall find(String msisdn) {
        // Passing null makes findNext start with after-handle 0, giving the first matching call.
        return findNext(msisdn, null);

    }

    /**
     * Searches only wrappers already in the map, not the native call list, and HashMap order
     * decides which match is returned when several share the state.
     */
    public RcsCall findCallWithState(RcsCall.CallState findState) {
        for (RcsCall call : mCalls.values()) {
            if (call.getState() == findState) {
                return call;
            }
        }
        return null;
    }

    public RcsCall findNext(String msisdn, RcsCall after) {
        long afterHandle = (after == null ? 0 : after.getHandler());
        // Iterate by feeding each result back as after until null is returned.
        long handle = rcsCallsFindNext(mUserAgentHandle, msisdn, afterHandle);

        if (handle != 0) {
            RcsCall call = mCalls.get(handle);
            if (call == null) {
                // A call created in native side, create Java wrapper
                call = new RcsCall(handle);
                mCalls.put(handle, call);
            }
            return call;
        } else {
            return null;
        }
    }

    public RcsCall getActive() {
        RcsCall call = null;
        // Unlike the other native lookups this takes no user agent handle.
        long handle = rcsCallsActive();
        if (handle != 0) {
            call = mCalls.get(handle);
            if (call == null) {
                // A call created in native side, create Java wrapper
                call = new RcsCall(handle);
                mCalls.put(handle, call);
            }
        }
        return call;

    }

    public RcsCall getCallByCallId(String callId) {
        for (RcsCall call : mCalls.values()) {
            if (call.getCallId().equals(callId)) {
                return call;
            }
        }
        return null;
    }

    public int getCallCount() {
        // Counted natively, so it can differ from the number of wrappers in the map.
        return rcsCallsCount(mUserAgentHandle);

    }

    public void removeListener(IRcsCall listener) {
        mCallListeners.remove(listener);
    }

    void onCallEvent(int eventId, RcsFields payload, int result, long handler) {
        IRcsCall.CallEvent event;
        switch (eventId) {
            case RcsUseragent.RCS_USERAGENT_EVENT_CALL_ADDED: {
                event = IRcsCall.CallEvent.CALL_ADDED;
                break;
            }
            case RcsUseragent.RCS_USERAGENT_EVENT_CALL_STATE_CHANGED: {
                event = IRcsCall.CallEvent.CALL_STATE_CHANGED;
                break;
            }
            case RcsUseragent.RCS_USERAGENT_EVENT_CALL_MEDIA_UPDATED: {
                event = IRcsCall.CallEvent.CALL_MEDIA_UPDATED;
                break;
            }
            case RcsUseragent.RCS_USERAGENT_EVENT_CALL_REMOVED: {
                event = IRcsCall.CallEvent.CALL_REMOVED;
                break;
            }
            default: {
                // Unrecognised event ids return before any wrapper is created or listener called.
                return;
            }
        }

        // -1 marks a missing field and becomes null; otherwise the value is a CallState ordinal,
        // e.g. 5 gives RCS_CALL_STATE_CONNECTED.
        int index = payload.intValue(RcsUseragent.RCS_EVENT_CALL_STATE, -1);

        RcsCall.CallState stateNew = (index == -1 ? null : RcsCall.CallState.values()[index]);

        index = payload.intValue(RcsUseragent.RCS_EVENT_CALL_LAST_STATE, -1);
        RcsCall.CallState statePrevious = (index == -1 ? null : RcsCall.CallState.values()[index]);

        // A wrapper is made even for a CALL_REMOVED event so listeners always get a non-null call.
        RcsCall call = mCalls.get(handler);
        if (call == null) {
            // A call created in native side, create Java wrapper
            call = new RcsCall(handler);
            mCalls.put(handler, call);
        }
        // Listener exceptions are swallowed so one failing listener does not stop the others; a
        // copy is walked, so a listener may remove itself.
        for (IRcsCall listener : new ArrayList<IRcsCall>(mCallListeners)) {
            try {
                listener.onCallEvent(event, stateNew, statePrevious, call, result);
            } catch (Exception e) {
            }
        }
        // Removal comes after dispatch so listeners can still look the call up; a later event for
        // the same handle would create a fresh wrapper.
        if (eventId == RcsUseragent.RCS_USERAGENT_EVENT_CALL_REMOVED) {
            // Remove call from mapHash
            mCalls.remove(handler);
        }
    }

    //region Native methods
    private native int rcsCallsCount(long handler);

    private native long rcsCallsActive();

    private native long rcsCallsCreate(long handler, String msisdn);

    private native long rcsCallsCreateVoip(long handler, String msisdn);

    private native long rcsCallsCreateVs(long handler, String msisdn);

    private native long rcsCallsFindNext(long handler, String msisdn, long after);
    //endregion

}
