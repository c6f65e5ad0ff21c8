/*
 * Parcelable value holder for one contact's name, number, ids, flags and photo URI, so it can be
 * passed between Android components. writeToParcel and the Parcel constructor must write and read
 * the same fields in the same order, with the photo URI preceded by a 1/0 presence flag. The
 * string getters substitute an empty string for null. hasPhoto asks the contacts provider whether
 * photo bytes actually exist.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import java.io.InputStream;

public final class ContactInfo implements Parcelable
{
    public int contactId = 0;
    public Uri photoUri = null;
    private String displayName = "";
    public int flags = 0;
    public int kind = 0;
    /**
     * Required by the Parcelable contract so Android can rebuild instances; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator()
    {
        public final ContactInfo createFromParcel(Parcel parcel)
        {
          return new ContactInfo(parcel);
        }
        
        public final ContactInfo[] newArray(int size)
        {
          return new ContactInfo[size];
        }
    };
    private int index;
    private String label = null;
    private String organization = "";
    private String phoneNumber = "";
    private String phoneticName = "";
    private int priority = 0;
    
    public ContactInfo() {}
    
    /**
     * contactId is narrowed from long to int by a plain cast, so ids above Integer.MAX_VALUE wrap
     * around.
     */
    public ContactInfo(String displayName, String phoneNumber, long contactId, Uri photoUri)
    {
      this.displayName = displayName;
      this.contactId = (int)contactId;
      this.phoneNumber = phoneNumber;
      this.photoUri = photoUri;
    }

    /**
     * Field order here must match writeToParcel exactly; a new field has to be added at the same
     * position in both, or every later field is read wrongly.
     */
    public ContactInfo(Parcel parcel)
    {
      displayName = parcel.readString();
      phoneticName = parcel.readString();
      organization = parcel.readString();
      contactId = parcel.readInt();
      kind = parcel.readInt();
      phoneNumber = parcel.readString();
      flags = parcel.readInt();
      index = parcel.readInt();
      label = parcel.readString();
      priority = parcel.readInt();
      // A flag of 1 means a URI string follows; any other value leaves photoUri null and reads
      // nothing more.
      if (1 == parcel.readInt()) {
    	 photoUri = Uri.parse(parcel.readString());
      }
    }

    public ContactInfo(String displayName)
    {
      this.displayName = displayName;
    }
    
    public final String getDisplayName()
    {
      if (this.displayName == null) {
    	return "";
      }
      return this.displayName;
    }
    
    public final String getPhoneticName()
    {
    	if (this.phoneticName == null) {
    		return "";
    	}
    	return this.phoneticName;
    }
    
    public final String getOrganization()
    {
    	if (this.organization == null) {
    		return "";
    	}
    	return this.organization;
    }
    
    /**
     * Prefers the stored number; a null or empty number falls back to getDisplayName, which itself
     * never returns null.
     */
    public final String getDisplayNumber()
    {
    	if ((this.phoneNumber != null) && (phoneNumber.length() != 0)) {
    		return this.phoneNumber;
    	}
    	return getDisplayName();
    }
    
    /**
     * The number the contact was looked up by: VoWifiEngine.lookupContact passes it as the first
     * constructor argument (displayName) and the name it found as phoneNumber.
     */
    public final String getPhoneNumber()
    {
    	return getDisplayName();
    }
    
    /**
     * Opens the contact's photo stream through the contacts provider and reports a photo only if
     * available() gives more than zero bytes; a null URI, a null stream or an exception while
     * reading all give false.
     */
    public final boolean hasPhoto(Context context)
    {
      boolean hasPhoto = false;  
      if (this.photoUri == null) {
    	  return false;
      } else {
	      InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), this.photoUri);
	      if (stream != null) {
	    	  try {
	    		  int len = stream.available();
	    		  stream.close();
	    		  if (len > 0) {
	    			  hasPhoto = true;
	    		  }
	    	  } catch (Exception e)
	    	  {
	    		
	    	  }
	    	  
	      }
      }
      return hasPhoto;
    }
    
    public int describeContents()
    {
      return 0;
    }
    
    public void writeToParcel(Parcel parcel, int flags)
    {
      parcel.writeString(this.displayName);
      parcel.writeString(this.phoneticName);
      parcel.writeString(this.organization);
      parcel.writeInt(this.contactId);
      parcel.writeInt(this.kind);
      parcel.writeString(this.phoneNumber);
      parcel.writeInt(this.flags);
      parcel.writeInt(this.index);
      parcel.writeString(this.label);
      parcel.writeInt(this.priority);
      // Presence flag read back by the Parcel constructor before it decides whether to read the
      // URI string.
      parcel.writeInt(this.photoUri != null ? 1 : 0);
      if (photoUri != null) {
    	  parcel.writeString(photoUri.toString());
      }
    }
}
