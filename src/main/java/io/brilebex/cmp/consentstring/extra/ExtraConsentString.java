package io.brilebex.cmp.consentstring.extra;

import android.os.Parcel;
import android.os.Parcelable;

import io.brilebex.cmp.consentstring.ConsentStringParsingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extra Consent String
 */
public class ExtraConsentString implements Serializable, Parcelable {


    /**
     * Starts empty, not null, so the max, contains, equals and hashCode calls below work on a new
     * instance. The getter and setter share this list by reference and never copy it.
     */
    private List<Integer> customVendorsAllowed = new ArrayList<Integer>();
    private boolean legitimateInterestRetrieved = false;
    private int version;

    /**
     * The version of the Consent String format used on this string.
     */
    public int getVersion() {
        return this.version;
    }

    public ExtraConsentString() {
    }

    /**
     * Parse the given consent strings
     *
     * @throws ConsentStringParsingException if the string cannot be parsed
     */
    public static ExtraConsentString parse(String extraConsentString) throws ConsentStringParsingException {
        return ConsentStringParser.parse(extraConsentString);
    }

    /**
     * Get the consent string instance
     *
     * @throws ConsentStringParsingException if the string cannot be parsed
     */
    public String toConsentString() throws ConsentStringParsingException {
        return ConsentStringParser.toConsentString(this);
    }

    /**
     * List of IDs representing the additional vendors for which consent is given
     */
    public List<Integer> getCustomVendorsAllowed() {
        return this.customVendorsAllowed;
    }

    /**
     * @return The maximum id of a custom vendor allowed, or 0 if there is none.
     */
    public int getMaxCustomVendorId() {
        // Collections.max throws on an empty list, so the empty case returns 0 first. For [3, 7,
        // 5] the result is 7.
        if (this.customVendorsAllowed.isEmpty() == true) {
            return 0;
        } else {
            return Collections.max(this.customVendorsAllowed);
        }
    }

    /**
     * @param vendorId ID of the checked custom vendor
     * @return `true` if custom vendor is allowed within the string
     */
    public boolean hasCustomVendor(int vendorId) {
        // The int is boxed to Integer, so contains matches by value, not by identity.
        return this.customVendorsAllowed.contains(vendorId);
    }

    /**
     * a boolean value indicating whether legitimate interest info was retrieved.
     */
    public boolean isLegitimateInterestRetrieved() {
        return this.legitimateInterestRetrieved;
    }

    /**
     * @param customVendorsAllowed List of IDs representing the additional vendors for which consent is given
     */
    public void setCustomVendorsAllowed(List<Integer> customVendorsAllowed) {
        this.customVendorsAllowed = customVendorsAllowed;
    }

    /**
     * @param legitimateInterestRetrieved a boolean value indicating whether legitimate interest info was retrieved.
     */
    public void setLegitimateInterestRetrieved(boolean legitimateInterestRetrieved) {
        this.legitimateInterestRetrieved = legitimateInterestRetrieved;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "ExtraConsentString{" +
                "version=" + version +
                ", legitimateInterestRetrieved=" + legitimateInterestRetrieved +
                ", customVendorsAllowed=" + customVendorsAllowed +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor exactly. Moving a
        // field on one side only shifts every later field.
        dest.writeInt(this.version);
        // The flag is sent as a byte, 1 or 0, and read back as true for any nonzero value.
        dest.writeByte((byte) (this.legitimateInterestRetrieved ? 1 : 0));
        dest.writeList(this.customVendorsAllowed);
    }

    protected ExtraConsentString(Parcel in) {
        this.version = in.readInt();
        this.legitimateInterestRetrieved = in.readByte() != 0;
        this.customVendorsAllowed = new ArrayList<Integer>();
        // The elements are Integer, so no class loader is passed.
        in.readList(this.customVendorsAllowed, null);
    }

    public static final Creator<ExtraConsentString> CREATOR = new Creator<ExtraConsentString>() {
        @Override
        public ExtraConsentString createFromParcel(Parcel source) {
            return new ExtraConsentString(source);
        }

        @Override
        public ExtraConsentString[] newArray(int size) {
            return new ExtraConsentString[size];
        }
    };

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // This is an exact class check, so an instance of a subclass is never equal to this class.
        if (obj == null || obj.getClass() != ExtraConsentString.class) {
            return false;
        }

        ExtraConsentString consent = (ExtraConsentString) obj;

        if (this.version != consent.version) {
            return false;
        }

        if (this.legitimateInterestRetrieved != consent.legitimateInterestRetrieved) {
            return false;
        }

        // List equality follows order and duplicates, so [1, 2] and [2, 1] are not equal.
        return this.customVendorsAllowed.equals(consent.customVendorsAllowed);
    }

    @Override
    public int hashCode() {
        // It hashes the same three fields that equals compares, so equal instances get equal
        // hashes.
        int result = this.version;
        result = 31 * result + (this.legitimateInterestRetrieved ? 1 : 0);
        result = 31 * result + this.customVendorsAllowed.hashCode();
        return result;
    }
}
