/*
 * Holds decoded TCF consent data: header numbers, flag strings, publisher country and publisher
 * restrictions. The consent, legitimate-interest and special-feature strings hold one '0' or '1'
 * character per id. The query methods look these up through isConsentCharSet with 1-based ids.
 * isPurposeAllowedByRestriction combines the restrictions list with the purpose
 * legitimate-interest and vendor legitimate-interest strings to judge a vendor and purpose pair.
 */
package com.lorveria.iab.models;

import java.util.ArrayList;
import java.util.Date;

public class VendorConsentData {

    private int cmpVersion;
    private int consentScreen;
    private String consentLanguage;
    private int vendorListVersion;
    private int tcfPolicyVersion;

    private String tcString;
    /**
     * Each of these strings is indexed from 1. For vendorConsents "0110", vendors 2 and 3 are
     * consented, and vendor 5 is not because it lies past the end.
     */
    private String vendorConsents;
    private String purposeConsents;
    private String purposeLegInt;
    private String vendorLegInt;
    private String allowedVendors;
    private String specialFeatures;

    private boolean serviceSpecific;
    private boolean subjectToGdpr;

    private String publisherCountry;
    private String publisherCountryCode;

    /**
     * The setter stores the given list reference and the getter returns it; it may be null.
     */
    private ArrayList<PublisherRestriction> restrictions;

    public boolean isPurposeConsented(int purposeId) {
        return isConsentCharSet(purposeConsents, purposeId);
    }

    public boolean isVendorConsented(int vendorId) {
        return isConsentCharSet(vendorConsents, vendorId);
    }

    public boolean isSpecialFeatureAllowed(int featureId) {
        return isConsentCharSet(specialFeatures, featureId);
    }

    /**
     * Looks up the given id in purposeLegInt. isPurposeAllowedByRestriction passes a vendor id
     * here.
     */
    public boolean isPurposeLegitimateInterest(int vendorId) {
        return isConsentCharSet(purposeLegInt, vendorId);
    }

    public boolean isVendorLegitimateInterest(int vendorId) {
        return isConsentCharSet(vendorLegInt, vendorId);
    }

    /**
     * Returns false when there are no restrictions. Otherwise the first restriction with this
     * purposeId whose name has '1' at the vendor's position decides the result. For a restriction
     * with purpose 3, name "0100" and code 1 (RequireConsent), vendor 2 matches at charAt(1). With
     * purposeLegInt "001", position 2 is '0', so the method returns true.
     */
    public boolean isPurposeAllowedByRestriction(int vendorId, int purposeId){
        if (restrictions == null) {
            return false;
        }

        for (PublisherRestriction restriction : restrictions) {
            if (restriction.getPurposeId() == purposeId && isConsentCharSet(restriction.getName(), vendorId)) {
                // A restriction whose type is null, from an unknown code, makes this switch throw
                // NullPointerException.
                switch(restriction.getRestrictionType()) {
                    case Restriction_NotAllowedByPublisher:
                        return true;
                    case Restriction_RequireConsent:
                        return !isPurposeLegitimateInterest(vendorId);
                    case Restriction_RequireLegitimateInterest:
                        return !isPurposeLegitimateInterest(vendorId) && !isVendorLegitimateInterest(vendorId);
                    case Restriction_Undefined:
                        return false;
                }
            }
        }
        // Reached when no restriction matches both the purpose and the vendor, or every matching
        // restriction has a non-null type that none of the cases names.
        return false;
    }



    /**
     * ids are 1-based. A null value, or an id beyond the length, gives false: for "101", id 3
     * reads charAt(2), which is '1', and id 4 gives false. For a non-null value, id 0 or below
     * passes the length test and charAt throws StringIndexOutOfBoundsException.
     */
    static boolean isConsentCharSet(String value, int id) {
        return ((value != null) && (value.length() >= id) && (value.charAt(id - 1) == '1'));
    }

    public void setVendorListVersion(int vendorListVersion) {
        this.vendorListVersion = vendorListVersion;
    }

    public void setCmpVersion(int cmpVersion) {
        this.cmpVersion = cmpVersion;
    }

    public String getPublisherCountry() {
        return publisherCountry;
    }

    public void setConsentScreen(int consentScreen) {
        this.consentScreen = consentScreen;
    }

    public String getConsentLanguage() {
        return consentLanguage;
    }

    public void setTcfPolicyVersion(int tcfPolicyVersion) {
        this.tcfPolicyVersion = tcfPolicyVersion;
    }

    public String getTcString() {
        return tcString;
    }

    public void setSpecialFeatures(String specialFeatures) {
        this.specialFeatures = specialFeatures;
    }

    public int getCmpVersion() {
        return cmpVersion;
    }

    public String getPurposeConsents() {
        return purposeConsents;
    }

    public void setPurposeConsents(String purposeConsents) {
        this.purposeConsents = purposeConsents;
    }

    public String getPurposeLegInt() {
        return purposeLegInt;
    }

    public void setVendorConsents(String vendorConsents) {
        this.vendorConsents = vendorConsents;
    }

    public String getVendorLegInt() {
        return vendorLegInt;
    }

    public void setPurposeLegInt(String purposeLegInt) {
        this.purposeLegInt = purposeLegInt;
    }

    public int getVendorListVersion() {
        return vendorListVersion;
    }

    public String getVendorConsents() {
        return vendorConsents;
    }

    public int getConsentScreen() {
        return consentScreen;
    }

    public void setVendorLegInt(String vendorLegInt) {
        this.vendorLegInt = vendorLegInt;
    }

    public void setPublisherCountry(String publisherCountry) {
        this.publisherCountry = publisherCountry;
    }

    public void setLegacyCount(int legacyCount) {

    }

    public ArrayList<PublisherRestriction> getRestrictions() {
        return restrictions;
    }

    public void setConsentLanguage(String consentLanguage) {
        this.consentLanguage = consentLanguage;
    }

    public void setPublisherCountryCode(String publisherCountryCode) {
        this.publisherCountryCode = publisherCountryCode;
    }

    public void setLegacyIndex(int id) {

    }

    public String getPublisherCountryCode() {
        return publisherCountryCode;
    }

    public void setTcString(String value) {
        tcString = value;
    }

    public void setAllowedVendors(String allowedVendors) {
        this.allowedVendors = allowedVendors;
    }

    public String getAllowedVendors() {
        return allowedVendors;
    }

    public String getSpecialFeatures() {
        return specialFeatures;
    }

    public int getTcfPolicyVersion() {
        return tcfPolicyVersion;
    }

    public boolean isServiceSpecific() {
        return serviceSpecific;
    }

    public boolean isSubjectToGdpr() {
        return subjectToGdpr;
    }

    public void setRestrictions(ArrayList<PublisherRestriction> restrictions) {
        this.restrictions = restrictions;
    }

    public void setLegacyDate(Date date) {

    }

    public void setLegacyString(String legacyString) {

    }

    public void setLegacyId(String legacyId) {

    }

    public void setLegacyTime(Date date) {

    }

    public void setLegacyFlag(boolean value) {

    }

    public void setLegacyName(String value) {

    }

    public void setSubjectToGdpr(boolean value) {
        this.subjectToGdpr = value;
    }

    public void setServiceSpecific(boolean value) {
        this.serviceSpecific = value;
    }
}
