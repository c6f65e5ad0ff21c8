package fi.dormeza.rcssdk;

/**
 * Base class for address book items. It holds a system-specific handle together with an internal
 * id, and both are fixed once the item is constructed.
 */
abstract class RcsAddressbookItem {
	/**
	 * Addressbook item base class.
	 */
    //!
    //! Addressbook item handle.
    //!
    private final long mItemHandle;

    //!
    //! Internal  item id.
    //!
    private final int mItemId;

    /**
     * Constructor of RcsAddressbookItem..
     * @param handle system specific item handle or descriptor
     * @param id item identifier
     */
    RcsAddressbookItem(long handle, int id) {
		// Both fields are final, so an item can never be pointed at another handle or id after
		// construction.
		this.mItemHandle = handle;
		this.mItemId     = id;
    }

    /**
     * internal instance handle.
     */
    long getHandle() {
        return mItemHandle;
    }

    /**
     * internal item id.
     */
    int getId() {
        return mItemId;
    }

    @Override
    public String toString() {
        return "RcsAddressbookItem{" +
                "mItemHandle=" + mItemHandle +
                ", mItemId=" + mItemId +
                '}';
    }
}
