/*
 * Country record for the setup wizard's picker that can be sent through a Parcel and answers
 * search queries. The picker fills the fields directly, and the adapter's filter calls matches for
 * each typed query. writeToParcel and the Parcel constructor must keep the same field order.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds country information
 */
public final class CountryInfo implements Parcelable {
    /**
     * Rebuilds records written by writeToParcel; newArray gives the typed array the framework
     * needs.
     */
    public static final Creator<CountryInfo> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new CountryInfo(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new CountryInfo[size];
        }
    };

    String callingCode;
    String regionCode;
    String name;
    String alternateName;
    List<String> alternateNames = new ArrayList<>();

    /**
     * Case-insensitive prefix match against each word of the names and against the region and
     * calling codes. For example, the query "Kin" becomes "kin" and matches "United Kingdom"
     * through its word "kingdom". An empty query matches every country, since every string starts
     * with it. The region code and name are lowercased without a null check, so both are expected
     * to be set.
     */
    public final boolean matches(String query) {
        boolean match = false;

        query = query.toLowerCase(Locale.getDefault());

        List<String> alternatives = new ArrayList<>();
        alternatives.add(regionCode.toLowerCase(Locale.getDefault()));
        alternatives.add(callingCode);
        alternatives.addAll(Arrays.asList(name.toLowerCase(Locale.getDefault()).split(" ")));
        if (alternateName != null && alternateName.length() > 0) {
            alternatives.addAll(Arrays.asList(alternateName.toLowerCase(Locale.getDefault()).split(" ")));
        }

        for (String alt_name : alternateNames) {
            alternatives.addAll(Arrays.asList(alt_name.toLowerCase(Locale.getDefault()).split(" ")));
        }

        for (String part : alternatives) {
            if (part.startsWith(query)) {
                match = true;
                break;
            }
        }

        return match;
    }

    public CountryInfo() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    public CountryInfo(Parcel in) {
        regionCode = in.readString();
        callingCode = in.readString();
        name = in.readString();
        alternateName = in.readString();
        alternateNames = in.createStringArrayList();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(regionCode);
        dest.writeString(callingCode);
        dest.writeString(name);
        dest.writeString(alternateName);
        dest.writeStringList(alternateNames);
    }
}
