/*
 * Reads and writes user agent settings through native calls, keyed by integer setting names,
 * either one value at a time or as a whole RcsFields set. The user agent handle is copied once at
 * construction and used for every later call.
 */
package fi.dormeza.rcssdk;

import fi.dormeza.rcssdk.utils.RcsFields;

public class RcsSettings {
	
	private long mUseragentHandle;
	
	
	RcsSettings(RcsUseragent useragent) {
		mUseragentHandle = useragent.getHandler();
	}
	

	private native int rcsUpdate(long handle, RcsFields settings);
	/**
	 * Returns the native status code unchanged.
	 */
	public int update(RcsFields settings){
		return rcsUpdate(mUseragentHandle, settings);		
	}
	
	
	private native RcsFields rcsGetCurrent(long handle);
	public RcsFields getCurrent() {
		return rcsGetCurrent(mUseragentHandle);
	}

	private native String rcsGetStringValue(long handle, int name);
	public String getString ( int name) {
		return rcsGetStringValue(mUseragentHandle, name);
	}
	
	
	private native int rcsSetStringValue(long handle, int name, String value);
	/**
	 * setValue is overloaded by value type: a String value goes to the native string setter, an
	 * int value to the int setter, with the same integer name keys.
	 */
	public int setValue ( int name, String value) {
		return rcsSetStringValue(mUseragentHandle, name, value);
	}
	
	
	private native int rcsGetIntValue(long handle, int name);
	public int getInt ( int name) {
		return rcsGetIntValue(mUseragentHandle, name);
	}
	
	
	private native int rcsSetIntValue(long handle, int name, int value);
	public int setValue ( int name, int value) {
		return rcsSetIntValue(mUseragentHandle, name, value);
	}
	
	
	private native void rcsReset(long handle);
	public void reset () {
		rcsReset(mUseragentHandle);
	}
}
