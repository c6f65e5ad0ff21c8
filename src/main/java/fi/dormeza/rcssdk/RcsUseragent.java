/*
 * Wraps one native RCS user agent handle, caches its state and exposes its features, configuration
 * and helper objects. The constructor creates the native handle, reads the initial state from it,
 * then builds the settings, configuration, calls, database and address book objects around this
 * instance. Events passed to onUseragentEvent are posted to the main looper as UseragentEventTask
 * objects, which refresh the cached state and notify state or capability listeners, or hand call
 * events to mCalls. Most public methods pass mHandler straight to a native method; destroy()
 * zeroes it.
 */
package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;

import fi.dormeza.rcssdk.utils.RcsEngineParamDescription;
import fi.dormeza.rcssdk.utils.RcsEngineThread;
import fi.dormeza.rcssdk.utils.RcsFields;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RcsUseragent {


	private static final String DTAG = "RcsUseragent";

	/**
	 * SIP method flags: apart from ALL (-1, every bit set), UNKNOWN (0) and ACK (1), each is its
	 * own power of two, so they can be OR-ed into the method mask given to setHeader, e.g. INV |
	 * MES = 8 | 128 = 136.
	 */
	public static final int RCS_SIP_METHOD_ALL     = -1;
	public static final int RCS_SIP_METHOD_UNKNOWN = 0;
	public static final int RCS_SIP_METHOD_ACK     = 1;

	public static final int RCS_SIP_METHOD_BYE     = 2;
	public static final int RCS_SIP_METHOD_CAN     = 4;
	public static final int RCS_SIP_METHOD_INV     = 8;
	public static final int RCS_SIP_METHOD_OPT     = 16;
	public static final int RCS_SIP_METHOD_REG     = 32;
	public static final int RCS_SIP_METHOD_SUB     = 64;
	public static final int RCS_SIP_METHOD_MES     = 128;
	public static final int RCS_SIP_METHOD_NOT     = 256;
	public static final int RCS_SIP_METHOD_REF     = 512;
	public static final int RCS_SIP_METHOD_INF     = 1024;
	public static final int RCS_SIP_METHOD_UPD     = 2048;
	public static final int RCS_SIP_METHOD_PRA     = 4096;
	/**
	 * Keys for reading an event's RcsFields payload; of these, run() reads only STATUS,
	 * USERAGENT_STATE, REGISTRATION_STATE, MSISDN and ACTIVE_FEATURES.
	 */
	static final int RCS_EVENT_STATUS          = 0;
	static final int RCS_EVENT_MSISDN          = 1;
	static final int RCS_EVENT_CAPABILITIES    = 2;
	static final int RCS_EVENT_FEATURES        = 3;
	static final int RCS_EVENT_ACTIVE_FEATURES = 4;
	static final int RCS_EVENT_CONVERSATION_ID = 5;
	static final int RCS_EVENT_MSISDN_ID       = 6;
	static final int RCS_EVENT_CONTACT_ID      = 7;
	static final int RCS_EVENT_PRESENCE_STATE  = 8;
	static final int RCS_EVENT_CALL_STATE      = 9;
	static final int RCS_EVENT_CALL_LAST_STATE = 10;
	static final int RCS_EVENT_CALL_TYPE       = 11;
	static final int RCS_EVENT_USERAGENT_STATE = 12;
	static final int RCS_EVENT_REGISTRATION_STATE           = 13;
	static final int RCS_EVENT_MESSAGE         = 14;
	static final int RCS_EVENT_MESSAGE_FROM    = 15;
	static final int RCS_EVENT_MESSAGE_TO      = 16;
	static final int RCS_EVENT_EULA_CONTENT    = 17;
	static final int RCS_EVENT_EULA_FROM       = 18;

	/**
	 * Event codes handled by UseragentEventTask.run; codes 3 to 7 have no case there and only
	 * reach the payload dump.
	 */
	static final int RCS_USERAGENT_EVENT_STATE_UPDATED              = 0;
	static final int RCS_USERAGENT_EVENT_REGISTRATION_STATE_UPDATED = 1;
	static final int RCS_USERAGENT_EVENT_CAPABILITIES               = 2;
	static final int RCS_USERAGENT_EVENT_IM_INCOMING                = 3;
	static final int RCS_USERAGENT_EVENT_END_USER_AGREEMENT_REQUIRED = 4;
	static final int RCS_USERAGENT_EVENT_PRESENCE_SHARE_INVITE      = 5;
	static final int RCS_USERAGENT_EVENT_RECONFIGURATION_REQUEST    = 6;
	static final int RCS_USERAGENT_EVENT_GROUP_CHAT_CANCELED        = 7;
	static final int RCS_USERAGENT_EVENT_CALL_ADDED                 = 8;
	static final int RCS_USERAGENT_EVENT_CALL_REMOVED               = 9;
	static final int RCS_USERAGENT_EVENT_CALL_STATE_CHANGED         = 10;
	static final int RCS_USERAGENT_EVENT_CALL_MEDIA_UPDATED         = 11;

	/**
	 * Native handle passed to nearly every native call; 0 means not yet created or already
	 * destroyed.
	 */
	private long mHandler = 0;
	/**
	 * Tells a handle zeroed by destroy() apart from one that was never set, so queued event tasks
	 * do not revive it.
	 */
	private boolean mDestroyed = false;
	public final Features mFeatures = new Features();
	public final RcsConfiguration mConfiguration;
	public final RcsSettings mSettings;
	public final RcsCalls mCalls;
	public final RcsDatabase mDatabase;
	public final RcsAddressbook mAddressbook;

	/**
	 * Main-looper handler, so cached state and listener callbacks from events are touched only on
	 * the main thread.
	 */
	private Handler mUiHandler = null;

	/**
	 * Cached copies written by the constructor, UseragentEventTask and the configuration methods;
	 * the getters return them without a native call.
	 */
	protected State mState;
	protected RegistrationState mRegState;
	protected Boolean mConfigured;

	/**
	 * Mutated by addListener/removeListener; run() iterates over copies of these lists.
	 */
	private List<IRcsUseragentState> mStateListeners = new ArrayList<IRcsUseragentState>();
	private List<IRcsCapabilities> mCapabilitiesListeners = new ArrayList<IRcsCapabilities>();
	/**
	 * Worker thread used only by setEnabled.
	 */
	private final RcsEngineThread mUseragentThread;

	/**
	 * Native state integers are turned into these values via values()[n], so the native ordinals
	 * must match this declaration order.
	 */
	public enum State {
		USERAGENT_STATE_DISABLED,
		USERAGENT_STATE_UNCONFIGURED,
		USERAGENT_STATE_ENABLING,
		USERAGENT_STATE_CONNECTED,
		USERAGENT_STATE_DISABLING,
		USERAGENT_STATE_FAILED,
	}

	public enum RegistrationState {
		USERAGENT_REGISTRATION_STATE_DISABLED,
		USERAGENT_REGISTRATION_STATE_REGISTERING,
		USERAGENT_REGISTRATION_STATE_REGISTERED,
		USERAGENT_REGISTRATION_STATE_UPDATING,
		USERAGENT_REGISTRATION_STATE_UNREGISTERING,
		USERAGENT_REGISTRATION_STATE_FAILED
	}

	/**
	 * Carries one native event from the posting thread to the main looper and applies it there.
	 */
	private final class UseragentEventTask implements Runnable {

		final RcsUseragent owner;
		final long handle;
		final int event;
		final RcsFields payload;
		final int error;
		final long extra;

		private UseragentEventTask(RcsUseragent owner,
				long handle,
				int event,
				RcsFields payload,
				int error,
				long extra) {

			this.owner = owner;
			this.handle = handle;
			this.event = event;
			this.payload = payload;
			this.error = error;
			this.extra = extra;

		}

		@Override
		public final void run() {
			int status;
			String msisdn;
			int activeFeatures;


			// mHandler is 0 both before creation and after destroy(); an event still queued on the
			// main looper after destroy() must not re-adopt the released native handle.
			if(owner.mHandler == 0 && !owner.mDestroyed) {
				// Adopt the event's native handler if none is set yet
				owner.mHandler = handle;
			}

			// error and extra are used only by the call-event cases.
			switch(event) {

			case RCS_USERAGENT_EVENT_STATE_UPDATED:
			case RCS_USERAGENT_EVENT_REGISTRATION_STATE_UPDATED:
				// A payload without STATUS reports 0 to listeners.
				status = payload.intValue(RCS_EVENT_STATUS, 0);
				// Missing state keys fall back to the DISABLED ordinals of each enum.
				mState = State.values()[payload.intValue(RCS_EVENT_USERAGENT_STATE, State.USERAGENT_STATE_DISABLED.ordinal())];
				mRegState = RegistrationState.values()[payload.intValue(RCS_EVENT_REGISTRATION_STATE, RegistrationState.USERAGENT_REGISTRATION_STATE_DISABLED.ordinal())];

				// A DISABLED report leaves mConfigured as it was; any other state sets it, e.g.
				// ENABLING gives true and UNCONFIGURED gives false.
				if(mState != State.USERAGENT_STATE_DISABLED) {
					mConfigured = (mState != State.USERAGENT_STATE_UNCONFIGURED);
				}

				// Iterating a copy lets a listener add or remove listeners during its callback;
				// exceptions from one listener are swallowed so the rest are still notified.
				for(final IRcsUseragentState listener: new ArrayList<IRcsUseragentState>(mStateListeners)) {
					try {
						listener.onStateChanged(mState, mRegState, status);
					} catch (Exception e) {
						//exception in api!
					}
				}
				break;
			case RCS_USERAGENT_EVENT_CAPABILITIES:
				msisdn = payload.strValue(RCS_EVENT_MSISDN);
				// A missing value defaults to ~0, i.e. -1 with every bit set, the same mask as
				// RCS_FEATURE_ALL.
				activeFeatures = payload.intValue(RCS_EVENT_ACTIVE_FEATURES, ~0);
				for(final IRcsCapabilities listener: new ArrayList<IRcsCapabilities>(mCapabilitiesListeners)) {
					try {
						listener.onCapabilitiesUpdate(msisdn, activeFeatures);
					} catch (Exception e) {
						//exception in api!
					}
				}
				break;
			case RCS_USERAGENT_EVENT_CALL_ADDED:
			case RCS_USERAGENT_EVENT_CALL_REMOVED:
			case RCS_USERAGENT_EVENT_CALL_STATE_CHANGED:
			case RCS_USERAGENT_EVENT_CALL_MEDIA_UPDATED:
				// All four call events go to mCalls with the event code, error and extra
				// unchanged.
				mCalls.onCallEvent(event, payload, error, extra);
				break;
			}

			// Runs after every event, including codes with no case above.
			if(payload != null) {
				payload.dump();
			}
		}
	}

	/**
	 * Inner class, so each call uses the outer mHandler; the feature values are single bits
	 * combinable with OR, e.g. CHAT | GROUP_CHAT = 1 | 16 = 17.
	 */
	public class Features {

		public static final int RCS_FEATURE_ALL             = -1;
		public static final int RCS_FEATURE_CHAT            = 1;
		public static final int RCS_FEATURE_FILETRANSFER    = 2;
		public static final int RCS_FEATURE_GROUP_CHAT      = 16;
		public static final int RCS_FEATURE_GROUP_FILETRANSFER = 32;
		public static final int RCS_FEATURE_LOCATION	   = 256;
		public static final int RCS_FEATURE_PRESENSE	   = 512;
		public static final int RCS_FEATURE_IP_CALL 	   = 4096;
		public static final int RCS_FEATURE_VIDEO_CALL	   = 8192;
		public static final int RCS_FEATURE_IMAGE_SHARE    = 65536;
		public static final int RCS_FEATURE_VIDEO_SHARE    = 131072;
		public static final int RCS_FEATURE_SMS_OVER_IP    = 262144;


		public Features() {

		}
		/**
		 * The only feature query that takes no handle.
		 */
		public int getSupported() {
			return rcsFeatureSupported();
		}

		public int getEnabled() {
			return rcsFeatureEnabled(mHandler);
		}

		public int getConfigured() {
			return rcsFeatureConfigured(mHandler);
		}

		public int getActive() {
			return rcsFeatureActive(mHandler);
		}

		public void enable(int features) {
			rcsFeatureEnable(mHandler, features);
		}

		public void disable(int features) {
			rcsFeatureDisable(mHandler, features);
		}

		public void set(int features) {
			rcsFeatureSet(mHandler, features);
		}

		/**
		 * Builds one line per named feature, true when its bit is set; for 17 only CHAT and
		 * GROUP_CHAT read true, and bits outside the listed ones are not shown.
		 */
		public String dump(int features) {
			String features_as_str = "";

			features_as_str += "RCS_FEATURE_CHAT:               " + ((features & RCS_FEATURE_CHAT) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_FILETRANSFER:       " + ((features & RCS_FEATURE_FILETRANSFER) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_GROUP_CHAT:         " + ((features & RCS_FEATURE_GROUP_CHAT) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_GROUP_FILETRANSFER: " + ((features & RCS_FEATURE_GROUP_FILETRANSFER) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_LOCATION:           " + ((features & RCS_FEATURE_LOCATION) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_PRESENSE:           " + ((features & RCS_FEATURE_PRESENSE) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_IP_CALL:            " + ((features & RCS_FEATURE_IP_CALL) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_VIDEO_CALL:         " + ((features & RCS_FEATURE_VIDEO_CALL) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_IMAGE_SHARE:        " + ((features & RCS_FEATURE_IMAGE_SHARE) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_VIDEO_SHARE:        " + ((features & RCS_FEATURE_VIDEO_SHARE) == 0 ? "false\n" : "true\n");
			features_as_str += "RCS_FEATURE_SMS_OVER_IP:        " + ((features & RCS_FEATURE_SMS_OVER_IP) == 0 ? "false\n" : "true\n");

			return features_as_str;
		}
		@Override
		public String toString() {
			// Describes the currently active feature set.
			return dump(getActive());
		}
	}

	public Date getNextRegistration() {
		// The native value is multiplied by 1000 as a long to turn seconds into Date milliseconds,
		// e.g. 1500 becomes 1500000.
		return new Date(rcsUseragentNextRegistration(mHandler)*1000);
	}

	public RegistrationState getRegistrationState() {
		return mRegState;
	}

	public State getState() {
		return mState;
	}

	/**
	 * Unboxes the cached Boolean.
	 */
	public boolean isConfigured() {
		return mConfigured;
	}

	/**
	 * Returns 0 once destroy() has run.
	 */
	long getHandler() {
		return mHandler;
	}

	/**
	 * The handle is created first because the state reads need it; the helper objects are built
	 * only after mHandler is set.
	 */
	public RcsUseragent(String msisdn) {
		mHandler = rcsUseragentCreate(msisdn);
		mState = State.values()[rcsUseragentState(mHandler)];
		mRegState = RegistrationState.values()[rcsUseragentRegistrationState(mHandler)];
		mConfigured = rcsUseragentIsConfigured(mHandler);
		mSettings = new RcsSettings(this);
		mConfiguration = new RcsConfiguration(this);
		mCalls = new RcsCalls(this);
		mDatabase = new RcsDatabase(this);
		mAddressbook = new RcsAddressbook(this);

		mUseragentThread = new RcsEngineThread("RcsUseragent");
		mUiHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Runs only while a handle exists, so repeated calls do nothing; the database is shut down
	 * before the native agent is released, and mDestroyed keeps queued events from adopting a
	 * handle again.
	 */
	public void destroy() {
		if(mHandler != 0) {
			mDatabase.shutdown();
			rcsUseragentDestroy(mHandler);
			mHandler = 0;
			mDestroyed = true;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (mHandler != 0) {
			RcsEngine.registerThread();
			rcsUseragentDestroy(mHandler);
		}
	}

	/**
	 * The flag selects the schema: false for configuration, true (in getSettingsSchema) for
	 * settings.
	 */
	public ArrayList<RcsEngineParamDescription> getConfigurationSchema() {
		return rcsGetSchema(mHandler,false);
	}

	public ArrayList<RcsEngineParamDescription> getSettingsSchema() {
		return rcsGetSchema(mHandler,true);
	}

	public RcsProfile profile(String url) {
		return new RcsProfile(this, url);
	}

	public void connect(){
		rcsReconnect(mHandler);
	}

	public int register(){
		return rcsRegister(mHandler);
	}

	public void resetConnection() {
		rcsResetConnection(mHandler);
	}

	/**
	 * One object implementing several listener interfaces is registered for each; duplicates are
	 * not checked, so adding the same state listener twice yields two callbacks.
	 */
	public void addListener(RcsMarkerInterface listener) {
		if(listener instanceof IRcsUseragentState)
			mStateListeners.add((IRcsUseragentState)listener);
		if(listener instanceof IRcsCall)
			mCalls.addListener((IRcsCall)listener);
		if(listener instanceof IRcsCapabilities)
			mCapabilitiesListeners.add((IRcsCapabilities)listener);
	}

	/**
	 * List.remove drops only the first matching entry of each list.
	 */
	public void removeListener(RcsMarkerInterface listener) {
		if(listener instanceof IRcsUseragentState)
			mStateListeners.remove(listener);
		if(listener instanceof IRcsCall)
			mCalls.removeListener((IRcsCall)listener);
		if(listener instanceof IRcsCapabilities)
			mCapabilitiesListeners.remove(listener);

	}

	/**
	 * Always passes agreed = true, then re-reads the configured flag from native code rather than
	 * waiting for a state event.
	 */
	public int updateConfiguration(RcsFields config) {
		int ret;
		ret = rcsUseragentUpdateConfiguration(mHandler, config, true);
		mConfigured = rcsUseragentIsConfigured(mHandler);
		return ret;
	}

	/**
	 * The cache is cleared before the native reset.
	 */
	public void resetConfiguration() {
		mConfigured = false;
		rcsUseragentResetConfiguration(mHandler);
	}


	public boolean isEnabled() {
		return rcsUseragentEnabled(mHandler);
	}

	/**
	 * Queued on the worker thread; mHandler is checked when the task runs because destroy() may
	 * have zeroed it after queuing.
	 */
	public void setEnabled(final boolean enabled) {
		mUseragentThread.runTask(new Runnable() {
			
			@Override
			public final void run() {
				if(mHandler != 0) {  // Skip if the useragent has already been destroyed
					rcsUseragentSetEnabled(mHandler, enabled);
				}
			}
		});
	}
	
	public boolean isRegistrationEnabled() {
		return rcsUseragentRegistrationEnabled(mHandler);
	}

	public void setRegistrationEnabled(boolean enabled) {
		rcsUseragentSetRegistrationEnabled(mHandler, enabled);
	}

	/**
	 * method is a mask of RCS_SIP_METHOD_* flags; a native result of 0 means false and any other
	 * value true.
	 */
	public boolean setHeader(String name, String value, int method, int flags) {
		if(rcsCustomHeaderAdd(mHandler, name, value, method, flags) == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only a negative native result counts as failure; 0 is success.
	 */
	public boolean requestCapabilities(String msisdn){
		return rcsRequestCapabilities(mHandler, msisdn) >= 0;
	}

	/**
	 * The profile crosses the native boundary as its ordinal; getConfigurationProfile maps it back
	 * via values().
	 */
	public void setConfigurationProfile(RcsAutoconfiguration.RcsProfile profile) {
		rcsConfigSetProfile(mHandler, profile.ordinal());
	}

	public RcsAutoconfiguration.RcsProfile getConfigurationProfile() {
		return RcsAutoconfiguration.RcsProfile.values()[rcsConfigGetProfile(mHandler)];
	}

	/**
	 * A null conversation is sent as handle 0.
	 */
	public void setActiveConversation(RcsConversation conversation) {
		long ptr = 0;
		if(conversation != null) {
			ptr = conversation.getHandler();
		}
		rcsSetActiveConversation(mHandler, ptr);
	}

	/**
	 * A native handle of 0 means no active conversation; otherwise the object is looked up in
	 * mDatabase by that handle.
	 */
	public RcsConversation getActiveConversation() {
		long ptr = rcsGetActiveConversation(mHandler);
		if(ptr == 0) {
			return null;
		}
		return mDatabase.getConversationWithHandler(ptr);
	}

	public void setUserTyping(boolean typing) {
		rcsSetIsTyping(mHandler, typing);
	}

	/**
	 * Posts the event to the main looper instead of handling it here; note the task constructor
	 * takes payload before error.
	 */
	private void onUseragentEvent(long handler,
			int event,
			int error,
			RcsFields payload,
			long extra) {

		mUiHandler.post(new UseragentEventTask(this,
				handler, event, payload, error, extra));
	}

	// Native methods
	private native long rcsUseragentCreate(String msisdn);
	/**
	 * Each of these native methods takes the agent handle except rcsUseragentCreate and
	 * rcsFeatureSupported.
	 */
	private native void rcsUseragentDestroy(long handler);
	private native int rcsUseragentState(long h);
	private native int rcsUseragentRegistrationState(long h);
	private native boolean rcsUseragentIsConfigured(long handler);
	private native int rcsUseragentUpdateConfiguration(long handler, RcsFields config, boolean agreed);
	private native void rcsUseragentResetConfiguration(long handler);
	private native void rcsReconnect(long h);
	private native void rcsResetConnection(long handler);
	private native int rcsRegister(long handler);
	private native int rcsRequestCapabilities(long handle, String msisdn);
	private native void rcsSetActiveConversation(long handler, long conversation);
	private native long rcsGetActiveConversation(long handler);
	private native void rcsSetIsTyping(long handle, Boolean isTyping);
	private native int rcsConfigSetProfile(long h, int profile);
	private native int rcsConfigGetProfile(long h);
	private native ArrayList<RcsEngineParamDescription> rcsGetSchema(long handle, boolean settings);
	private native int rcsFeatureSupported();
	private native int rcsFeatureEnabled(long handle);
	private native int rcsFeatureConfigured(long handle);
	private native int rcsFeatureActive(long handle);
	private native void rcsFeatureEnable(long handle, int features);
	private native void rcsFeatureDisable(long handle, int features);
	private native void rcsFeatureSet(long handle, int features);
	private native boolean rcsUseragentRegistrationEnabled(long handle);
	private native void rcsUseragentSetRegistrationEnabled(long handle, boolean enabled);
	private native boolean rcsUseragentEnabled(long handle);
	private native void rcsUseragentSetEnabled(long handle, boolean enabled);
	private native long rcsUseragentNextRegistration(long handle);
	private native long rcsCustomHeaderAdd(long handle, String name, String value, int method, int flags);
}
