/*
 * Bundles three consent records (vendor, publisher and extra) into one object that can be loaded
 * from and saved to SharedPreferences or passed through a Parcel. fromPreferences parses each
 * stored string and substitutes a fresh version-1 record when parsing fails, so every field is set
 * afterwards. The setters write the same value into both the vendor and publisher records and
 * leave the extra record alone. save encodes all three records plus two bit strings in one
 * synchronous commit. Several accessors read record fields whose names differ from their own, so
 * pair getters and setters by the field they touch.
 */
package io.brilebex.cmp.consentstring;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import io.brilebex.cmp.consentstring.extra.ExtraConsentString;
import io.brilebex.cmp.consentstring.publisher.PublisherConsentString;
import io.brilebex.cmp.consentstring.vendor.VendorConsentString;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BrilebexConsentString implements Serializable, Parcelable {

  public static final Parcelable.Creator<BrilebexConsentString> CREATOR =
      new Parcelable.Creator<BrilebexConsentString>() {
        @Override
        public BrilebexConsentString createFromParcel(Parcel source) {
          return new BrilebexConsentString(source);
        }

        @Override
        public BrilebexConsentString[] newArray(int size) {
          return new BrilebexConsentString[size];
        }
      };
  /**
   * The getters and setters dereference these fields without null checks.
   */
  private VendorConsentString vendorConsentString;
  private PublisherConsentString publisherConsentString;
  private ExtraConsentString extraConsentString;

  /**
   * Private, so outside code gets instances only from fromPreferences or a Parcel.
   */
  private BrilebexConsentString() { }

  /**
   * Builds exactly 24 characters, one per purpose id from 1 to 24, via ConsentBits.toBit. For [1,
   * 3], positions 1 and 3 take toBit(true) and the other 22 take toBit(false); ids outside 1 to 24
   * are ignored.
   */
  private String toPurposeBitString(List<Integer> purposesAllowed) {
    StringBuilder bitStringBuilder = new StringBuilder();
    for (int i = 1; i <= 24; i++) {
      boolean result = purposesAllowed.contains(i);
      int bit = ConsentBits.toBit(result);
      bitStringBuilder.append(bit);
    }
    return bitStringBuilder.toString();
  }

  private String toVendorBitString(List<Integer> vendorsAllowed) {
    StringBuilder bitStringBuilder = new StringBuilder();
    // An empty list yields an empty string, since Collections.max would throw on it.
    if (!vendorsAllowed.isEmpty()) {
      // The length equals the largest id: for [2, 5] the string has 5 characters, with positions 2
      // and 5 set by toBit(true). A maximum below 1 gives an empty string.
      Integer maxBrilebexId = Collections.max(vendorsAllowed);
      for (int i = 1; i <= maxBrilebexId; i++) {
        boolean result = vendorsAllowed.contains(i);
        int bit = ConsentBits.toBit(result);
        bitStringBuilder.append(bit);
      }
    }
    return bitStringBuilder.toString();
  }

  /**
   * Creates a {@link BrilebexConsentString} using {@link SharedPreferences#getString(String, String)}
   * with keys {@code IABConsent_ConsentString}, {@code VTYConsent_PublisherConsentString} and {@code
   * VTYConsent_ConsentStringExtra}
   *
   * @param sharedPreferences, consent string shared preferences
   * @return BrilebexConsentString
   */
  public static BrilebexConsentString fromPreferences(SharedPreferences sharedPreferences) {
    //default constructor
    BrilebexConsentString brilebexConsentString = new BrilebexConsentString();

    //extract vendor preferences
    String vendorString = sharedPreferences.getString("IABConsent_ConsentString", null);
    // A missing key passes null to parse. A ConsentStringParsingException falls back to a new
    // record with version 1 and both dates set to now.
    try {
      brilebexConsentString.vendorConsentString = VendorConsentString.parse(vendorString);
    } catch (ConsentStringParsingException e) {
      brilebexConsentString.vendorConsentString = new VendorConsentString();
      brilebexConsentString.vendorConsentString.setVersion(1);
      brilebexConsentString.vendorConsentString.setCreated(new Date());
      brilebexConsentString.vendorConsentString.setLastUpdated(new Date());
    }

    //extract publisher preferences
    String publisherString = sharedPreferences.getString("VTYConsent_PublisherConsentString", null);
    try {
      brilebexConsentString.publisherConsentString = PublisherConsentString.parse(publisherString);
    } catch (ConsentStringParsingException e) {
      brilebexConsentString.publisherConsentString = new PublisherConsentString();
      brilebexConsentString.publisherConsentString.setVersion(1);
      brilebexConsentString.publisherConsentString.setCreated(new Date());
      brilebexConsentString.publisherConsentString.setLastUpdated(new Date());
    }

    //extract extra vendor preferences
    String extraString = sharedPreferences.getString("VTYConsent_ConsentStringExtra", null);
    try {
      brilebexConsentString.extraConsentString = ExtraConsentString.parse(extraString);
    } catch (ConsentStringParsingException e) {
      // Unlike the other two fallbacks, the extra record gets only a version and no dates.
      brilebexConsentString.extraConsentString = new ExtraConsentString();
      brilebexConsentString.extraConsentString.setVersion(1);
    }

    return brilebexConsentString;
  }

  public int getVendorVersion() {
    // Returns the vendor record's CMP id, the field that setPurposeListVersion writes.
    return vendorConsentString.getCmpId();
  }

  public int getPolicyVersion() {
    // Reads the CMP version, the field that setPolicyVersion writes.
    return vendorConsentString.getCmpVersion();
  }

  public List<Integer> getExtraIds() {
    return extraConsentString.getCustomVendorsAllowed();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || BrilebexConsentString.class != o.getClass()) return false;

    BrilebexConsentString that = (BrilebexConsentString) o;

    // Each field is compared null-safely, because fields read back from a Parcel can be null.
    if (vendorConsentString != null ? !vendorConsentString.equals(that.vendorConsentString)
        : that.vendorConsentString != null) {
      return false;
    }
    if (publisherConsentString != null ? !publisherConsentString.equals(
        that.publisherConsentString) : that.publisherConsentString != null) {
      return false;
    }
    return extraConsentString != null ? extraConsentString.equals(that.extraConsentString)
        : that.extraConsentString == null;
  }

  public Date getLastUpdated() {
    return vendorConsentString.getLastUpdated();
  }

  public List<Integer> getPublisherPurposeIds() {
    return publisherConsentString.getCustomPurposesAllowed();
  }

  public List<Integer> getPublisherLegitimateIds() {
    return publisherConsentString.getStandardPurposesAllowed();
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, counting null as 0, so equal objects hash
    // equally.
    int result = vendorConsentString != null ? vendorConsentString.hashCode() : 0;
    result = 31 * result + (publisherConsentString != null ? publisherConsentString.hashCode() : 0);
    result = 31 * result + (extraConsentString != null ? extraConsentString.hashCode() : 0);
    return result;
  }

  public List<Integer> getVendorConsentIds() {
    // Returns the vendor record's purposes-allowed list, the same list hasVendorConsent searches.
    return vendorConsentString.getPurposesAllowed();
  }

  public List<Integer> getVendorLegitimateIds() {
    // Returns the vendors-allowed list that hasVendorLegitimateInterest searches and that save
    // turns into the vendor bit string.
    return vendorConsentString.getVendorsAllowed();
  }

  public boolean hasExtraFlag() {
    return extraConsentString.isLegitimateInterestRetrieved();
  }

  public boolean hasVendorLegitimateInterest(int vendorId) {
    return vendorConsentString.getVendorsAllowed().contains(vendorId);
  }

  public boolean hasVendorConsent(int vendorId) {
    // Looks the vendor id up in the purposes-allowed list, not the vendors-allowed one.
    return vendorConsentString.getPurposesAllowed().contains(vendorId);
  }

  /**
   * Synchronously save the {@link BrilebexConsentString} into the {@link SharedPreferences}, see
   * {@link #fromPreferences(SharedPreferences)} to retrieve a previously saved instance.
   * <p>
   * Will save the consent string into {@code IABConsent_ConsentString} key, will create extra
   * consent string into {@code VTYConsent_PublisherConsentString}, extra vendor into {@code
   * VTYConsent_ConsentStringExtra} and use bit strings for vendor consents and purpose consents.
   *
   * {@link SharedPreferences.Editor#commit()}
   *
   * @param sharedPreferences that will contain this instance
   */
  @SuppressLint("ApplySharedPref")
  public void save(SharedPreferences sharedPreferences) throws ConsentStringParsingException {
    // All three encodings run before the editor opens, so a ConsentStringParsingException from any
    // of them leaves the stored preferences untouched.
    String vendorString = vendorConsentString.toConsentString();
    String publisherString = publisherConsentString.toConsentString();
    String extraString = extraConsentString.toConsentString();
    // This local shadows the field, hence the explicit this on the field reads.
    String vendorConsentString = toVendorBitString(this.vendorConsentString.getVendorsAllowed());
    String purposeConsentString = toPurposeBitString(this.vendorConsentString.getPurposesAllowed());

    // One editor and one commit write all five keys together and block until they are written;
    // fromPreferences never reads back the two parsed bit-string keys.
    sharedPreferences.edit().putString("IABConsent_ConsentString", vendorString)
        .putString("IABConsent_ParsedVendorConsents", vendorConsentString)
        .putString("IABConsent_ParsedPurposeConsents", purposeConsentString)
        .putString("VTYConsent_PublisherConsentString", publisherString)
        .putString("VTYConsent_ConsentStringExtra", extraString).commit();
  }

  /**
   * Like the setters below, this updates the vendor and publisher records with the same value and
   * leaves the extra record unchanged.
   */
  public void setConsentLanguage(String consentLanguage) {
    vendorConsentString.setCmpConsentLanguage(consentLanguage);
    publisherConsentString.setCmpConsentLanguage(consentLanguage);
  }

  public void setVendorListVersion(int vendorListVersion) {
    // The vendor list version is stored in the consent-screen field of both records.
    vendorConsentString.setCmpConsentScreen(vendorListVersion);
    publisherConsentString.setCmpConsentScreen(vendorListVersion);
  }

  public void setPurposeListVersion(int purposeListVersion) {
    // The purpose list version goes into the CMP id field, which getVendorVersion returns.
    vendorConsentString.setCmpId(purposeListVersion);
    publisherConsentString.setCmpId(purposeListVersion);
  }

  public void setPolicyVersion(int vendorListVersion) {
    vendorConsentString.setCmpVersion(vendorListVersion);
    publisherConsentString.setCmpVersion(vendorListVersion);
  }

  public void setLastUpdated(Date date) {
    vendorConsentString.setLastUpdated(date);
    publisherConsentString.setLastUpdated(date);
  }

  @Override
  public String toString() {
    return "BrilebexConsentString{" +
        "vendorConsentString=" + vendorConsentString +
        ", publisherConsentString=" + publisherConsentString +
        ", extraConsentString=" + extraConsentString +
        '}';
  }

  public void setExtraFlag(boolean consent) {
    extraConsentString.setLegitimateInterestRetrieved(consent);
  }

  public void setMaxVendorId(int maxVendorId) {
    // The max vendor id is stored in the vendor-list-version field of both records.
    vendorConsentString.setVendorListVersion(maxVendorId);
    publisherConsentString.setVendorListVersion(maxVendorId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in the Parcel constructor; changing one side
    // without the other mixes up the records.
    dest.writeParcelable(this.vendorConsentString, flags);
    dest.writeParcelable(this.publisherConsentString, flags);
    dest.writeParcelable(this.extraConsentString, flags);
  }

  protected BrilebexConsentString(Parcel in) {
    // Resolves the record classes with this class's loader, reading in the same order that
    // writeToParcel writes.
    this.vendorConsentString =
        in.readParcelable(BrilebexConsentString.class.getClassLoader());
    this.publisherConsentString =
        in.readParcelable(BrilebexConsentString.class.getClassLoader());
    this.extraConsentString =
        in.readParcelable(BrilebexConsentString.class.getClassLoader());
  }
}
