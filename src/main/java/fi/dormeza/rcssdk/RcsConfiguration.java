package fi.dormeza.rcssdk;

import fi.dormeza.rcssdk.utils.RcsFields;

/**
 * RcsConfiguration is a convenience class for getting configuration related items from the RCS engine.
 */
public class RcsConfiguration {
	/**
	 * Native user agent handle; all configuration reads pass it to the engine.
	 */
	private long mUseragentHandle;

	/**
	 * Creates the configuration accessor for the given user agent.
	 * @param useragent The RCS user agent object.
	 * @hide
	 */
	RcsConfiguration(RcsUseragent useragent) {
		// The handle is read once here, so every later call goes to the user agent this accessor
		// was created for.
		mUseragentHandle = useragent.getHandler();
	}
	
	private native RcsFields rcsGetCurrent(long ua);
	/**
	 * One native call serves both size limits; the flag picks the warning threshold (true) or the
	 * hard maximum (false).
	 */
	private native long rcsGetFileTransferSize(long ua, boolean warning);
	/**
	 * The engine returns defaultValue when the key is absent, so callers need no separate
	 * existence check.
	 */
	private native int rcsGetInt(long ua, int key, int defaultValue);
	private native long rcsGetLong(long ua, int key, long defaultValue);
	private native String rcsGetOwnNumber(long ua);
	private native String rcsGetOwnUri(long ua);
	private native String rcsGetPublicUserId(long ua);
	/**
	 * No default is passed for strings; a missing key comes back as null.
	 */
	private native String rcsGetString(long ua, int key);

	/**
	 * Gets the current configuration.
	 * @return The current configuration.
	 * @hide
	 */
	public RcsFields getCurrent() {
		// The fields come straight from the engine on each call and are not cached in this class.
		return rcsGetCurrent(mUseragentHandle);
	}
	
	/**
	 * Gets the maximum allowed file transfer size in bytes. This value should be used as a guideline for client to limit the size
	 * of the files user can send.
	 * @return The maximum allowed file transfer size in bytes.
	 */
	public long getFileTransferMaxSize() {
		return rcsGetFileTransferSize(mUseragentHandle, false);
	}
	
	/**
	 * Gets the file transfer size in bytes above which the user should be warned when transferring the file. This value should be used
	 * as a guideline for client to warn the user if the transferred file is bigger than the size returned.
	 * @return The file threshold in bytes when the user should be warned.
	 */
	public long getFileTransferWarningSize() {
		return rcsGetFileTransferSize(mUseragentHandle, true);
	}
	
	/**
	 * Gets an integer configuration key.
	 * @param key The configuration field.
	 * @param defaultValue Return this default value if the configuration doesn't exist.
	 * @return If found, return the configuration value for the given key. Otherwise the given default value. 
	 */
	public int getInt(int key, int defaultValue) {
		return rcsGetInt(mUseragentHandle, key, defaultValue);
	}
	
	/**
	 * Gets a long integer configuration key.
	 * @param key The configuration field.
	 * @param defaultValue Return this default value if the configuration doesn't exist.
	 * @return If found, return the configuration value for the given key. Otherwise the given default value. 
	 */
	public long getLong(int key, long defaultValue) {
		return rcsGetLong(mUseragentHandle, key, defaultValue);
	}
	
	/**
	 * Gets the Phone Number corresponding to the user.
	 * @return The phone number of the user.
	 */
	public String getOwnNumber() {
		return rcsGetOwnNumber(mUseragentHandle);
	}
	
	/**
	 * Gets the IMS URI corresponding to the user.
	 * @return The IMS URI of the user. 
	 */
	public String getOwnUri() {
		return rcsGetOwnUri(mUseragentHandle);
	}
	
	/**
	 * Gets the Public User ID (PUID) used for the RCS session.
	 * @return The IMS Public User ID of the user.
	 */
	public String getPublicUserId() {
		return rcsGetPublicUserId(mUseragentHandle);
	}
	
	/**
	 * Gets a string configuration key.
	 * @param key The configuration field.
	 * @return If found, return the configuration value for the given key. Otherwise null.
	 */
	public String getString(int key) {
		return rcsGetString(mUseragentHandle, key);
	}
}
