package io.brilebex.cmp.consentstring.publisher;

import android.os.Parcel;
import android.os.Parcelable;

import io.brilebex.cmp.consentstring.ConsentStringParsingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Publisher Consent String
 */
public class PublisherConsentString implements Serializable, Parcelable {


    /**
     * Both lists start empty so that lookups, max, equals and hashCode work before any setter
     * runs. Setters store the given list itself and getters return it, so changes made elsewhere
     * show up here. A null list makes those methods throw.
     */
    private List<Integer> standardPurposesAllowed = new ArrayList<Integer>();
    private List<Integer> customPurposesAllowed = new ArrayList<Integer>();
    private int version;
    /**
     * The two dates and the language stay null until they are set. equals, hashCode and toString
     * accept null here, but writeToParcel does not.
     */
    private Date created;
    private Date lastUpdated;
    private int cmpId;
    private int cmpVersion;
    private int cmpConsentScreen;
    private String cmpConsentLanguage;
    private int vendorListVersion;
    private int publisherPurposesVersion;

    /**
     * The version of the Consent String format used on this string.
     */
    public int getVersion() {
        return this.version;
    }

    public PublisherConsentString() {
    }

    /**
     * Parse the given consent strings
     *
     * @throws ConsentStringParsingException if the string cannot be parsed
     */
    public static PublisherConsentString parse(String consentString) throws ConsentStringParsingException {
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
     * @return IDs of the standard purposes allowed.
     */
    public List<Integer> getStandardPurposesAllowed() {
        return this.standardPurposesAllowed;
    }

    /**
     * @return IDs of the custom purposes allowed.
     */
    public List<Integer> getCustomPurposesAllowed() {
        return this.customPurposesAllowed;
    }

    /**
     * Returns the highest custom purpose id, or 0 when there is none, because Collections.max
     * throws on an empty list. For [2, 9, 4] the result is 9.
     */
    public int getMaxCustomPurposeId() {
        if (this.customPurposesAllowed.isEmpty() == true) {
            return 0;
        } else {
            return Collections.max(this.customPurposesAllowed);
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
     * The Version of the Publisher Purpose IDs used to collect consent
     */
    public int getPublisherPurposesVersion() {
        return this.publisherPurposesVersion;
    }

    /**
     * @param purposeId ID of the checked purpose
     * @return `true` if purpose is allowed within the string
     */
    public boolean hasCustomPurpose(int purposeId) {
        return this.customPurposesAllowed.contains(purposeId);
    }

    /**
     * @param purposeId ID of the checked purpose
     * @return `true` if purpose is allowed within the string
     */
    public boolean hasStandardPurpose(int purposeId) {
        return this.standardPurposesAllowed.contains(purposeId);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @param standardPurposesAllowed IDs of the standard purposes allowed.
     */
    public void setStandardPurposesAllowed(List<Integer> standardPurposesAllowed) {
        this.standardPurposesAllowed = standardPurposesAllowed;
    }


    /**
     * @param customPurposesAllowed IDs of the custom purposes allowed.
     */
    public void setCustomPurposesAllowed(List<Integer> customPurposesAllowed) {
        this.customPurposesAllowed = customPurposesAllowed;
    }

    /**
     * @param created The time the consent string was created
     */
    public void setCreated(Date created) {
        this.created = created;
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

    /**
     * @param publisherPurposesVersion The Version of the Publisher Purpose IDs used to collect consent
     */
    public void setPublisherPurposesVersion(int publisherPurposesVersion) {
        this.publisherPurposesVersion = publisherPurposesVersion;
    }

    @Override
    public String toString() {
        return "PublisherConsentString{" +
                "version=" + version +
                ", created=" + created +
                ", lastUpdated=" + lastUpdated +
                ", cmpId=" + cmpId +
                ", cmpVersion=" + cmpVersion +
                ", cmpConsentScreen=" + cmpConsentScreen +
                ", cmpConsentLanguage='" + cmpConsentLanguage + '\'' +
                ", vendorListVersion=" + vendorListVersion +
                ", publisherPurposesVersion=" + publisherPurposesVersion +
                ", standardPurposesAllowed=" + standardPurposesAllowed +
                ", customPurposesAllowed=" + customPurposesAllowed +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order, and the Parcel constructor reads them back in the
        // same order. Adding or moving a field needs the same change on both sides, or every later
        // value is misread.
        dest.writeInt(this.version);
        // Both dates must be set before parceling, because getTime() on a null Date throws. They
        // are sent as epoch milliseconds.
        dest.writeLong(this.created.getTime());
        dest.writeLong(this.lastUpdated.getTime());
        dest.writeInt(this.cmpId);
        dest.writeInt(this.cmpVersion);
        dest.writeInt(this.cmpConsentScreen);
        // writeString accepts null, so an unset language round-trips as null.
        dest.writeString(this.cmpConsentLanguage);
        dest.writeInt(this.vendorListVersion);
        dest.writeInt(this.publisherPurposesVersion);
        dest.writeList(this.standardPurposesAllowed);
        dest.writeList(this.customPurposesAllowed);
    }

    protected PublisherConsentString(Parcel in) {
        this.version = in.readInt();
        // The dates are rebuilt from milliseconds, so a round trip gives new Date objects that are
        // equal to the originals.
        this.created = new Date(in.readLong());
        this.lastUpdated = new Date(in.readLong());
        this.cmpId = in.readInt();
        this.cmpVersion = in.readInt();
        this.cmpConsentScreen = in.readInt();
        this.cmpConsentLanguage = in.readString();
        this.vendorListVersion = in.readInt();
        this.publisherPurposesVersion = in.readInt();
        this.standardPurposesAllowed = new ArrayList<Integer>();
        // The elements are Integer, so no class loader is needed.
        in.readList(this.standardPurposesAllowed, null);
        this.customPurposesAllowed = new ArrayList<Integer>();
        in.readList(this.customPurposesAllowed, null);
    }

    public static final Creator<PublisherConsentString> CREATOR = new Creator<PublisherConsentString>() {
        @Override
        public PublisherConsentString createFromParcel(Parcel source) {
            return new PublisherConsentString(source);
        }

        @Override
        public PublisherConsentString[] newArray(int size) {
            return new PublisherConsentString[size];
        }
    };

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // This is an exact class match, so subclasses never compare equal to this class.
        if (obj == null || obj.getClass() != PublisherConsentString.class) {
            return false;
        }

        PublisherConsentString consent = (PublisherConsentString) obj;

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

        if (this.publisherPurposesVersion != consent.publisherPurposesVersion) {
            return false;
        }

        // Dates and language may be null, so they are compared null-safely. The lists are expected
        // to be non-null.
        if (this.created != null ? !this.created.equals(consent.created) : consent.created != null) {
            return false;
        }
        if (this.lastUpdated != null ? !this.lastUpdated.equals(consent.lastUpdated) : consent.lastUpdated != null) {
            return false;
        }
        if (this.cmpConsentLanguage != null ? !this.cmpConsentLanguage.equals(consent.cmpConsentLanguage) : consent.cmpConsentLanguage != null) {
            return false;
        }

        // List comparison depends on order, so [1, 3] and [3, 1] are not equal.
        if (this.standardPurposesAllowed.equals(consent.standardPurposesAllowed) == false) {
            return false;
        }

        return this.customPurposesAllowed.equals(consent.customPurposesAllowed);
    }

    @Override
    public int hashCode() {
        // It hashes the same fields that equals compares. A null date or language counts as 0, so
        // equal objects still hash equally.
        int result = this.version;
        result = 31 * result + (this.created != null ? this.created.hashCode() : 0);
        result = 31 * result + (this.lastUpdated != null ? this.lastUpdated.hashCode() : 0);
        result = 31 * result + this.cmpId;
        result = 31 * result + this.cmpVersion;
        result = 31 * result + this.cmpConsentScreen;
        result = 31 * result + (this.cmpConsentLanguage != null ? this.cmpConsentLanguage.hashCode() : 0);
        result = 31 * result + this.vendorListVersion;
        result = 31 * result + this.publisherPurposesVersion;
        result = 31 * result + this.standardPurposesAllowed.hashCode();
        result = 31 * result + this.customPurposesAllowed.hashCode();
        return result;
    }
}
