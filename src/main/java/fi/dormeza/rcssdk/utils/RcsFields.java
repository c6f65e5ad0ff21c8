package fi.dormeza.rcssdk.utils;

import fi.dormeza.rcssdk.RcsEngine;

/**
 * Wrapper around a native fields object that is reached through the handle. Each instance owns its
 * handle and destroys it when finalized.
 */
public class RcsFields {
    private final static String DTAG = "RcsFields";

    //! Instance handle.
    private final long handler;

    // Create native fields object.
    private native long rcsCreateFields();

    // Create native fields copy.
    private native long rcsCreateFieldsCopy(long handler);

    // Destroy native fields object.
    private native void rcsDestroyFields(long handler);

    // List fields ids.
    private native int[] rcsListFields(long handler);

    // Get field name
    private static native String rcsDumpFieldName(int  field);

    // Get fields count.
    private native int rcsFieldsCount(long handler);

    // Get field value integer notation.
    private native int[] rcsGetIntValue(long handler, int  field);

    // Get field value string notation.
    private native String rcsGetStrValue(long handler, int  field);

    // Set field value integer notation.
    private native int rcsSetIntValue(long handler, int  field, int value);

    // Set field value string notation.
    private native int rcsSetStrValue(long handler, int  field, String value);

    // Remove value from fields object.
    private native int rcsRemoveValue(long handler, int  field);

    // Check whether field has value.
    private native boolean rcsHasValue(long handler, int  field);

    // Copy fields from given object.
    private native int rcsCopyFields(long handler, long fields, boolean overwrite);

    // Remove all fields.
    private native void rcsResetFields(long handler);

    // Dump fields info.
    private native void rcsFieldsDump(long handler);

    //! Constructs an empty object.
    public RcsFields() {
        this.handler = rcsCreateFields();
    }

    //! Constructs object from handle.
    private RcsFields(long handle) {
        // Takes ownership of the given handle, which is then destroyed by finalize.
        this.handler = handle;
    }

    //! Copy constructor.
    public RcsFields(RcsFields fields) {
        // Makes an independent native copy, so the two objects can be changed and finalized
        // separately.
        this.handler = rcsCreateFieldsCopy(fields.handler);
    }

    //! Destructor.
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The finalizer thread must register with the engine before it makes the native destroy
        // call.
        RcsEngine.registerThread();
        rcsDestroyFields(this.handler);
    }

    //! Returns list of valid fields ids.
    public int[] list() {
        return rcsListFields(this.handler);
    }

    //! Returns fields count.
    public int length() {
        return rcsFieldsCount(this.handler);
    }

    //! Puts field by given id and value.
    public int setValue(int field, String value) {
        return rcsSetStrValue(this.handler, field, value);
    }

    //! Puts field by given id and value.
    public int setValue(int field, int value) {
        return rcsSetIntValue(this.handler, field, value);
    }

    //! Get integer value by field id, or defValue if it can't be read.
    public int intValue(int field, int defValue) {
        int[] intArray = rcsGetIntValue(this.handler, field);
        // The native side returns a status and a value, where status 0 means success. For example,
        // {0, 42} gives 42, while {1, 42} or an array of any other length gives defValue.
        return (intArray.length == 2 && intArray[0] == 0)? intArray[1] : defValue;
    }

    //! Get string value by field id.
    public String strValue(int field) {
        return rcsGetStrValue(this.handler, field);
    }

    //! Removes field from this object.
    public int remove(int field) {
        return rcsRemoveValue(this.handler, field);
    }

    //! Returns true if this object has field, otherwise false.
    public boolean hasValue(int field) {
        return rcsHasValue(this.handler, field);
    }

    //! Copies fields from given object.
    public int copyFrom(RcsFields fields, boolean replace) {
        // The replace flag controls whether fields that already exist here are overwritten by
        // values from the source.
        return rcsCopyFields(this.handler, fields.handler, replace);
    }

    //! Removes all fields.
    public void reset() {
        rcsResetFields(this.handler);
    }

    /**
     * Dumps object data.
     */
    public void dump() {
        rcsFieldsDump(this.handler);
    }

    public static String getFieldName(int field)
    {
        return rcsDumpFieldName(field);
    }
}
