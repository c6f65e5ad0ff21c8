package fi.dormeza.rcssdk;

import java.util.ArrayList;

/**
 * RcsContact represents a contact in the Addressbook.
 */
public class RcsContact extends RcsAddressbookItem {
	private static final String DLOG_TAG = "RcsContact";
	
	/**
	 * The ordinals of these constants are passed to the native name-part calls, so reordering or
	 * inserting values changes which name part is read or written.
	 */
	public enum RcsAbContactNameAttribute {
		RCS_AB_NAME_FIRST,
		RCS_AB_NAME_LAST,
		RCS_AB_NAME_PREFIX,
		RCS_AB_NAME_MIDDLE,
		RCS_AB_NAME_SUFFIX,
		RCS_AB_NAME_NONE
	};
	
	/**
	 * @param abHandle Contact address handle.
	 * @param tag Contact native database tag.
	 */
	RcsContact(long abHandle, int tag) {
		super(abHandle, tag);
	}
	
	private native int getState();
	private native boolean setContactNamePart(int part,String name);
	private native String getContactNamePart(int part);
	private native int setTag(int index, long value);
	private native long getTag(int index);
	/**
	 * Returns keys of the contact's MSISDN records, not the numbers themselves; each key is
	 * wrapped in an RcsMsisdn.
	 */
	private native int[] getContactMsisdns();
	/**
	 * A zero return means the MSISDN was not added; any other value is treated as success.
	 */
	private native int addContactMsisdn(String msisdn, String msisdnLabel);
	private native boolean removeContactMsisdn(String msisdn);
	private native int getFeaturesNative();

	/**
	 * Adds an MSISDN to the contact.
	 * @param msisdn User MSISDN to be added to the contact.
	 * @return If the MSISDN was added successfully to the contact.
	 */
	public boolean addMsisdn(String msisdn) {
		boolean result = false;
		// A null MSISDN is rejected here without reaching native code, and the method returns
		// false.
		if (msisdn != null) {
			// The label is always passed as null from this API.
			if (addContactMsisdn(msisdn, null) != 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Gets the contact state.
	 * @return The contact state.
	 */
	public RcsAddressbook.RcsAbState getContactState() {
		// The native state is used directly as an ordinal of RcsAbState, so the engine's numbering
		// must match that enum's order.
		return RcsAddressbook.RcsAbState.values() [getState()];
	}
	
	/**
	 * Gets the features supported by the contact.
	 * @return The features supported by the contact, as a bitmask.
	 */
	public int getFeatures() {
		return getFeaturesNative();
	}

	/**
	 * Gets the first name of the contact.
	 * @return The first name of the contact.
	 */
	public String getFirstname() {
		return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_FIRST.ordinal());
	}
	
	/**
	 * Gets the last name of the contact.
	 * @return The last name of the contact.
	 */
	public String getLastname() {
		return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_LAST.ordinal());
	}
	
	/**
	 * Gets the middle name of the contact.
	 * @return The middle name of the contact.
	 */
	public String getMiddlename() {
		return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_MIDDLE.ordinal());
	}
	
	/**
	 * Gets list of MSISDNs associated with this contact.
	 * @return List of MSISDNs.
	 */
	public ArrayList<RcsMsisdn> getMsisdns() {
		// The array is read without a null check, so the native call must return an empty array
		// when there are no MSISDNs.
		int[] keys = getContactMsisdns();
		ArrayList<RcsMsisdn> msisdns = new ArrayList<RcsMsisdn>();
		
		for (int i = 0; i < keys.length; ++i)
			msisdns.add(new RcsMsisdn(getHandle(), keys[i]));
		
		return msisdns;
	}

	/**
	 * Gets the prefix of the contact.
	 * @return The prefix of the contact.
	 */
	public String getPrefix() {
		return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_PREFIX.ordinal());
	}
	
	/**
	 * Gets the suffix of the contact.
	 * @return The suffix of the contact.
	 */
	public String getSuffix() {
		return getContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_SUFFIX.ordinal());
	}
	
	/**
	 * Gets the integer tag set for this contact.
	 * @param tagIndex The tag index the value is set for.
	 * @return The tag value as a 64bit integer.
	 */
	public long getTag(RcsAddressbook.RcsTagIndex tagIndex) {
		// The tag slot is chosen by the enum ordinal, so RcsTagIndex order must match the engine's
		// tag slots.
		return getTag(tagIndex.ordinal());
	}
	
	/**
	 * Removes MSISDN associated with this contact.
	 * @param msisdn The MSISDN to be removed.
	 * @return True if the MSISDN was removed from the contact, false otherwise.
	 */
	public boolean removeMsisdn(String msisdn) {
		boolean result = false;
		// A null MSISDN returns false without reaching native code.
		if (msisdn != null) {
			result = removeContactMsisdn(msisdn);
		}
		return result;
	}

	// Set part of name of the contact.
	public boolean setFirstname(String firstname) {
		return setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_FIRST.ordinal(), firstname);
	}
	
	/**
	 * Sets the last name of the contact.
	 * @param lastname The last name.
	 * @return True if saved, false otherwise.
	 */
	public boolean setLastname(String lastname) {
		return setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_LAST.ordinal(), lastname);
	}
	
	/**
	 * Sets the middle name of the contact.
	 * @param middlename The middle name.
	 * @return True if saved, false otherwise.
	 */
	public boolean setMiddlename(String middlename) {
		return setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_MIDDLE.ordinal(), middlename);
	}
	
	/**
	 * Sets the prefix of the contact.
	 * @param prefix The prefix.
	 * @return True if saved, false otherwise.
	 */
	public boolean setPrefix(String prefix) {
		return setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_PREFIX.ordinal(), prefix);
	}
	
	/**
	 * Sets the suffix of the contact.
	 * @param suffix The suffix.
	 * @return True if saved, false otherwise.
	 */
	public boolean setSuffix(String suffix) {
		return setContactNamePart(RcsAbContactNameAttribute.RCS_AB_NAME_SUFFIX.ordinal(), suffix);
	}

	/**
	 * Sets an integer value which can be used by applications for their own use. 
	 * @param tagIndex The tag index to set the value to.
	 * @param value The 64bit integer value.
	 * @return True if the value was set, false otherwise.
	 */
	public boolean setTag(RcsAddressbook.RcsTagIndex tagIndex, long value) {
		// The native call returns 0 on success; any other value maps to false.
		return (setTag(tagIndex.ordinal(), value) == 0);
	}
}
