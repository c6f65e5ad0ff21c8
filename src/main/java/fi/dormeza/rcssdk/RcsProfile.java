/*
 * Gives access to one named configuration profile of a user agent: each method forwards the
 * profile name and the user agent's handler to a native function. The object stores no values
 * itself, so every read and write goes straight to the native profile store. The handler is read
 * from the user agent on each call, unlike RcsSettings, which copies it once at construction.
 */
package fi.dormeza.rcssdk;

//TODO: NEED TO ADD check for values of profiles, now this allows to set all sort of stuff which is bad :(
public class RcsProfile {
	
	/**
	 * Fixed at construction; one object always addresses the same profile name.
	 */
	private final String mProfileName;
	private final RcsUseragent mUseragent;
	
	
	RcsProfile(RcsUseragent useragent, String profName) {
		mUseragent = useragent;
		mProfileName = profName;
	}
	
	private native int rcsProfileCreate(long useragentHandle, String profileName);
	private native int rcsProfileDelete(long useragentHandle, String profileName);
	private native String[] rcsAllParams(long useragentHandle, String profileName);
	private native String[] rcsGetArrayValue(long useragentHandle, String profileName, String key);
	private native boolean rcsGetBoolValue(long useragentHandle, String profileName, String key, boolean defaultValue);
	private native long rcsGetIntValue(long useragentHandle, String profileName, String key, long defaultValue);
	private native String rcsGetStringValue(long useragentHandle, String profileName, String key);
	private native int rcsProfileDeleteParam(long useragentHandle, String profileName, String key);
	private native int rcsSetArrayValue(long useragentHandle, String profileName, String key, String[] value);
	private native int rcsSetBooleanValue(long useragentHandle, String profileName, String key, boolean value);
	private native int rcsSetIntValue(long useragentHandle, String profileName, String key, long value);
	private native int rcsSetStringValue(long useragentHandle, String profileName, String key, String value);
	
    public String[] allParams () {
    	return rcsAllParams(mUseragent.getHandler(), mProfileName);
    }

    /**
     * create, delete and the setters discard the native int result; only remove passes it back to
     * the caller.
     */
    public void create() {
    	rcsProfileCreate(mUseragent.getHandler(), mProfileName);
    }

    public void delete() {
    	rcsProfileDelete(mUseragent.getHandler(), mProfileName);
    }

    public String[] getArray(String key) {
    	return rcsGetArrayValue(mUseragent.getHandler(), mProfileName, key);
    }

    /**
     * The default is forwarded to the native call along with the key rather than applied in Java.
     */
    public boolean getBool(String key, boolean defaultValue) {
    	return rcsGetBoolValue(mUseragent.getHandler(), mProfileName, key, defaultValue);
    }

    /**
     * Integer values travel as long in both directions, matching setInt.
     */
    public long getInt(String key, long defaultValue) {
    	return rcsGetIntValue(mUseragent.getHandler(), mProfileName, key, defaultValue);
    }

    public String getString(String key) {
    	return rcsGetStringValue(mUseragent.getHandler(), mProfileName, key);
    }

    public int remove(String key) {
    	return rcsProfileDeleteParam(mUseragent.getHandler(), mProfileName, key);
    }

    public void setArray(String key, String[] value) {
    	rcsSetArrayValue(mUseragent.getHandler(), mProfileName, key, value);
    }

    public void setBool(String key, boolean value) {
    	rcsSetBooleanValue(mUseragent.getHandler(), mProfileName, key, value);
    }

    public void setInt(String key, long value) {
    	rcsSetIntValue(mUseragent.getHandler(), mProfileName, key, value);
    }

    public void setString(String key, String value) {
    	rcsSetStringValue(mUseragent.getHandler(), mProfileName, key, value);
    }
	
}
