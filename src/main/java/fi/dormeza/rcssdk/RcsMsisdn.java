/*
 * Exposes one phone-number entry through native instance methods; the handler and index are passed
 * to RcsAddressbookItem, and the native state code becomes an RcsAbState by ordinal.
 */
package fi.dormeza.rcssdk;

public class RcsMsisdn extends RcsAddressbookItem {

    public static final String DLOG_TAG = "RcsMsisdn";
    
	RcsMsisdn(long handler, int index) {
		super(handler, index);
	}

	private native int getState();

	public RcsAddressbook.RcsAbState getMsisdnState() {
		return RcsAddressbook.RcsAbState.values()[getState()];
	}

	private native String getMsisdnNative();

	public String getMsisdn() {
		return getMsisdnNative();
	}

	private native String getDisplayNameNative();

	public String getDisplayName() {
		return getDisplayNameNative();
	}
	
	/**
	 * One native call serves both feature queries: getActiveFeatures passes true, getFeatures
	 * passes false.
	 */
	private native int getFeatures(boolean active);
	
    public int getActiveFeatures() {
    	return getFeatures(true);
    }

    public int getFeatures() {
        return getFeatures(false);
    }
	
}
