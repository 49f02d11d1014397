package io.brilebex.cmp.consentstring.vendor;

import android.os.Parcel;
import android.os.Parcelable;

import io.brilebex.cmp.consentstring.ConsentStringParsingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Vendors Consent String
 */
public class VendorConsentString implements Serializable, Parcelable {


    /**
     * Both lists start empty, so hasPurpose, hasVendor, getMaxVendorId, equals and hashCode work
     * on a new instance. The setters keep the caller's list by reference, and a null list makes
     * those methods throw.
     */
    private List<Integer> purposesAllowed = new ArrayList<Integer>();
    private List<Integer> vendorsAllowed = new ArrayList<Integer>();
    private int version;
    /**
     * The dates and language may stay null. Only writeToParcel requires the dates to be set.
     */
    private Date created;
    private Date lastUpdated;
    private int cmpId;
    private int cmpVersion;
    private int cmpConsentScreen;
    private String cmpConsentLanguage;
    private int vendorListVersion;

    /**
     * The version of the Consent String format used on this string.
     */
    public int getVersion() {
        return this.version;
    }

    public VendorConsentString() {
    }

    /**
     * Parse the given consent strings
     *
     * @throws ConsentStringParsingException if the string cannot be parsed
     */
    public static VendorConsentString parse(String consentString) throws ConsentStringParsingException {
        return ConsentStringParser.parse(consentString);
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
     * IDs of the purposes allowed.
     */
    public List<Integer> getPurposesAllowed() {
        return this.purposesAllowed;
    }

    /**
     * IDs of the vendors allowed.
     */
    public List<Integer> getVendorsAllowed() {
        return this.vendorsAllowed;
    }

    /**
     * @return The maximum id of a vendor allowed, or 0 if there is none.
     */
    public int getMaxVendorId() {
        // The empty check must come first, because Collections.max throws on an empty list. For
        // [12, 40, 7] the result is 40.
        if (vendorsAllowed.size() == 0) {
            return 0;
        } else {
            return Collections.max(vendorsAllowed);
        }
    }

    /**
     * The time the consent string was created
     */
    public Date getCreated() {
        return this.created;
    }

    /**
     * The time the CMP consent string was last modified
     */
    public Date getLastUpdated() {
        return this.lastUpdated;
    }

    /**
     * The id of the CMP.
     */
    public int getCmpId() {
        return this.cmpId;
    }

    /**
     * The version of the CMP.
     */
    public int getCmpVersion() {
        return this.cmpVersion;
    }

    /**
     * The code of the screen used to collect the user's consent.
     */
    public int getCmpConsentScreen() {
        return this.cmpConsentScreen;
    }

    /**
     * The language the user consented to
     */
    public String getCmpConsentLanguage() {
        return this.cmpConsentLanguage;
    }

    /**
     * The version of the Global Vendor list used to collect consent
     */
    public int getVendorListVersion() {
        return this.vendorListVersion;
    }

    /**
     * @param purposeId ID of the checked purpose
     * @return `true` if purpose is allowed within the string
     */
    public boolean hasPurpose(int purposeId) {
        return this.purposesAllowed.contains(purposeId);
    }

    /**
     * @param vendorId ID of the checked vendor
     * @return `true` if vendor is allowed within the string
     */
    public boolean hasVendor(int vendorId) {
        // The int is boxed, so contains compares by value.
        return this.vendorsAllowed.contains(vendorId);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @param created The time the consent string was created
     */
    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * @param purposesAllowed IDs of the purposes allowed.
     */
    public void setPurposesAllowed(List<Integer> purposesAllowed) {
        this.purposesAllowed = purposesAllowed;
    }

    /**
     * @param vendorsAllowed IDs of the vendors allowed.
     */
    public void setVendorsAllowed(List<Integer> vendorsAllowed) {
        this.vendorsAllowed = vendorsAllowed;
    }

    /**
     * @param lastUpdated The time the CMP consent string was last modified
     */
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * @param cmpId The id of the CMP.
     */
    public void setCmpId(int cmpId) {
        this.cmpId = cmpId;
    }

    /**
     * @param cmpVersion The version of the CMP.
     */
    public void setCmpVersion(int cmpVersion) {
        this.cmpVersion = cmpVersion;
    }

    /**
     * @param cmpConsentScreen The code of the screen used to collect the user's consent.
     */
    public void setCmpConsentScreen(int cmpConsentScreen) {
        this.cmpConsentScreen = cmpConsentScreen;
    }

    /**
     * @param cmpConsentLanguage The language the user consented to
     */
    public void setCmpConsentLanguage(String cmpConsentLanguage) {
        this.cmpConsentLanguage = cmpConsentLanguage;
    }

    /**
     * @param vendorListVersion The version of the Global Vendor list used to collect consent
     */
    public void setVendorListVersion(int vendorListVersion) {
        this.vendorListVersion = vendorListVersion;
    }

    @Override
    public String toString() {
        return "VendorConsentString{" +
                "version=" + version +
                ", created=" + created +
                ", lastUpdated=" + lastUpdated +
                ", cmpId=" + cmpId +
                ", cmpVersion=" + cmpVersion +
                ", cmpConsentScreen=" + cmpConsentScreen +
                ", cmpConsentLanguage='" + cmpConsentLanguage + '\'' +
                ", vendorListVersion=" + vendorListVersion +
                ", purposesAllowed=" + purposesAllowed +
                ", vendorsAllowed=" + vendorsAllowed +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read side in the Parcel constructor follows exactly this order: version, dates, the
        // cmp fields, language, list version, then purposes and vendors.
        dest.writeInt(this.version);
        // getTime() throws on a null Date, so created and lastUpdated must be set before writing.
        dest.writeLong(this.created.getTime());
        dest.writeLong(this.lastUpdated.getTime());
        dest.writeInt(this.cmpId);
        dest.writeInt(this.cmpVersion);
        dest.writeInt(this.cmpConsentScreen);
        // A null language is accepted here and comes back as null.
        dest.writeString(this.cmpConsentLanguage);
        dest.writeInt(this.vendorListVersion);
        dest.writeList(this.purposesAllowed);
        dest.writeList(this.vendorsAllowed);
    }

    protected VendorConsentString(Parcel in) {
        this.version = in.readInt();
        // Each date is restored from its millisecond value into a new Date.
        this.created = new Date(in.readLong());
        this.lastUpdated = new Date(in.readLong());
        this.cmpId = in.readInt();
        this.cmpVersion = in.readInt();
        this.cmpConsentScreen = in.readInt();
        this.cmpConsentLanguage = in.readString();
        this.vendorListVersion = in.readInt();
        this.purposesAllowed = new ArrayList<Integer>();
        // The elements are Integer, so passing no class loader is enough.
        in.readList(this.purposesAllowed, null);
        this.vendorsAllowed = new ArrayList<Integer>();
        in.readList(this.vendorsAllowed, null);
    }

    public static final Creator<VendorConsentString> CREATOR = new Creator<VendorConsentString>() {
        @Override
        public VendorConsentString createFromParcel(Parcel source) {
            return new VendorConsentString(source);
        }

        @Override
        public VendorConsentString[] newArray(int size) {
            return new VendorConsentString[size];
        }
    };

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // Compares exact classes, so a subclass is never equal to this class.
        if (obj == null || obj.getClass() != VendorConsentString.class) {
            return false;
        }

        VendorConsentString consent = (VendorConsentString) obj;

        if (this.version != consent.version) {
            return false;
        }

        if (this.cmpId != consent.cmpId) {
            return false;
        }

        if (this.cmpVersion != consent.cmpVersion) {
            return false;
        }

        if (this.cmpConsentScreen != consent.cmpConsentScreen) {
            return false;
        }

        if (this.vendorListVersion != consent.vendorListVersion) {
            return false;
        }

        // These three fields can be null, hence the null-safe comparisons. The lists are compared
        // directly and must not be null.
        if (this.created != null ? !this.created.equals(consent.created) : consent.created != null) {
            return false;
        }
        if (this.lastUpdated != null ? !this.lastUpdated.equals(consent.lastUpdated) : consent.lastUpdated != null) {
            return false;
        }
        if (this.cmpConsentLanguage != null ? !this.cmpConsentLanguage.equals(consent.cmpConsentLanguage) : consent.cmpConsentLanguage != null) {
            return false;
        }

        // Order and duplicates matter, so [1, 2] is not equal to [2, 1] or to [1, 2, 2].
        if (this.purposesAllowed.equals(consent.purposesAllowed) == false) {
            return false;
        }

        return this.vendorsAllowed.equals(consent.vendorsAllowed);
    }

    @Override
    public int hashCode() {
        // It combines the same fields as equals, and each null reference contributes 0.
        int result = this.version;
        result = 31 * result + (this.created != null ? this.created.hashCode() : 0);
        result = 31 * result + (this.lastUpdated != null ? this.lastUpdated.hashCode() : 0);
        result = 31 * result + this.cmpId;
        result = 31 * result + this.cmpVersion;
        result = 31 * result + this.cmpConsentScreen;
        result = 31 * result + (this.cmpConsentLanguage != null ? this.cmpConsentLanguage.hashCode() : 0);
        result = 31 * result + this.vendorListVersion;
        result = 31 * result + this.purposesAllowed.hashCode();
        result = 31 * result + this.vendorsAllowed.hashCode();
        return result;
    }
}
