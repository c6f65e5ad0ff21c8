/*
 * Wraps a native address book obtained from the user agent's handle and exposes contact creation,
 * lookup and deletion. Native calls return integer contact ids, and fromId turns a nonzero id into
 * an RcsContact bound to the same address book handle, using 0 to mean no contact. The int
 * constants are view flags: sort modes sit in the upper 16 bits and filters in the low bits, so
 * one of each can be ORed together.
 */
package fi.dormeza.rcssdk;

import java.util.ArrayList;

public class RcsAddressbook {

    public enum RcsTagIndex {
        Tag_First,
        Tag_Second,
        Tag_Third,
        Tag_Fourth;

    }

    /**
     * Uses the sign bit, apart from both the sort field and the filter bits.
     */
    public static final int RCS_AB_VIEW_FLAGS_NO_SECTIONS = 0x80000000;

    public static final int RCS_AB_VIEW_FLAGS_SORTING_ALPH = 0x0100 << 16; // Alphabetical sorting.
    /**
     * Zero, so favourite-first alphabetical is what results when no sort bits are set.
     */
    public static final int RCS_AB_VIEW_FLAGS_SORTING_FAV_ALPH = 0; // Favorite first alphabetical sorting.
    public static final int RCS_AB_VIEW_FLAGS_SORTING_NONE = 0x0200 << 16;

    public static final int RCS_AB_VIEW_FLAGS_SHOW_ALL = 0x0000;

    public static final int RCS_AB_VIEW_FLAGS_FILTER_OFFLINE = 0x0004;
    public static final int RCS_AB_VIEW_FLAGS_FILTER_FAVORITE = 0x0008; // Only include favorite contacts.
    public static final int RCS_AB_VIEW_FLAGS_FILTER_NON_FAVORITE = 0x0010; // Only include non-favorite contacts.
    public static final int RCS_AB_VIEW_FLAGS_FILTER_NON_RCS = 0x0002; // Only include known non-rcs contacts.
    public static final int RCS_AB_VIEW_FLAGS_FILTER_EMPTY = 0x0001;

    private static final String DLOG_TAG = "RcsAddressbook";
    private static final int RCS_AB_MAX_NAME_LENGTH = 128;
    private static final int RCS_AB_MAX_DISPLAY_NAME_LENGTH = 64;
    private static final int RCS_MAX_MSISDN_LENGTH = 18;
    private final long mAddressbook;


    @SuppressWarnings("unused")
    RcsAddressbook(RcsUseragent rcsUseragent) {
        mAddressbook = getAddressbook(rcsUseragent.getHandler());
    }


    public RcsContact createContact(String displayName, String country,
                                    String msisdnFormat, String sipFormat, String name) {
        return fromId(createContactNative(displayName, country, msisdnFormat, sipFormat, name));
    }

    private native int createContactNative(String displayName, String country,
                                           String msisdnFormat, String sipFormat, String name);


    public int deleteAllContacts() {
        return deleteAllContactsNative();

    }

    private native int deleteAllContactsNative();


    public boolean deleteContact(RcsContact rcsContact) {
        // True only when the native delete reports 0.
        return deleteContact(rcsContact.getId()) == 0;

    }

    private native int deleteContact(int id);


    public RcsContact findContact(RcsTagIndex index, long tagValue) {
        // The tag is sent as its ordinal, Tag_First being 0, so reordering RcsTagIndex changes
        // which native tag is searched.
        return fromId(findContactTag(index.ordinal(), tagValue));
    }

    private native int findContactTag(int ordinal, long tagValue);


    public RcsContact findContact(String msisdn) {
        return fromId(findContactMsisdn(msisdn));
    }

    private native int findContactMsisdn(String msisdn);


    public int getActiveFeatures(String msisdn) {
        // A null msisdn returns 0 without reaching native code.
        if(msisdn != null) {
            return getActiveFeaturesNative(msisdn);
        } else {
            return 0;
        }
    }

    private native int getActiveFeaturesNative(String msisdn);

    public ArrayList<RcsContact> getAllContacts() {
        ArrayList<RcsContact> rcsContacts = new ArrayList<>();
        // A null id array yields an empty list; every call builds new RcsContact wrappers rather
        // than reusing earlier ones.
        int[] contactIds = getAllContactsNative();
        if(contactIds != null) {
            for(int id : contactIds) {
                rcsContacts.add(new RcsContact(mAddressbook, id));
            }
        }
        return rcsContacts;
    }

    private native int[] getAllContactsNative();

    /**
     * Id 0 means not found or not created, so callers of createContact and findContact get null.
     */
    private RcsContact fromId(int id) {
        if(id != 0) {
            return new RcsContact(mAddressbook, id);
        } else {
            return null;
        }
    }

    private native long getAddressbook(long handle);

    public enum RcsAbState {
        RCS_STATE_NON_RCS,
        RCS_STATE_OFFLINE,
        RCS_STATE_ONLINE;
    }

}
