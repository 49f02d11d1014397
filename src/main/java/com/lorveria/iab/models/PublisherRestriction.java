/*
 * Holds one publisher restriction: a purpose id, a name string and a restriction type. The type is
 * set from an int code through a lookup map in the nested enum. VendorConsentData reads the name
 * as a per-vendor '0'/'1' string when it checks restrictions.
 */
package com.lorveria.iab.models;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

public class PublisherRestriction {
    private int purposeId;
    /**
     * VendorConsentData indexes this string by vendor id, so position n-1 holding '1' means vendor
     * n is covered.
     */
    private String name;
    private PublisherRestrictionType restrictionType;

    public void setPurposeId(int purposeId) {
        this.purposeId = purposeId;
    }

    @Keep
    public enum PublisherRestrictionType {
        Restriction_NotAllowedByPublisher(0),
        Restriction_RequireConsent(1),
        Restriction_RequireLegitimateInterest(2),
        Restriction_Undefined(3);

        private int value;

        private PublisherRestrictionType(int value) {
            this.value = value;
        }

        /**
         * Enum constants are created before this static block runs, so the map holds all four
         * codes, 0 to 3.
         */
        private static Map<Integer, PublisherRestrictionType> map = new HashMap<>();
        static {
            for (PublisherRestrictionType val : PublisherRestrictionType.values())
                map.put(val.value, val);
        }

        /**
         * Returns null for any code outside 0 to 3. This int overload sits next to the generated
         * valueOf(String).
         */
        public static PublisherRestrictionType valueOf(int value) {
            return map.get(value);
        }

        public int getValue() {
            return value;
        }
    }

    public int getPurposeId() {
        return purposeId;
    }

    public String getName() {
        return name;
    }

    /**
     * An unknown code leaves restrictionType null. A switch on it, as in VendorConsentData, then
     * throws NullPointerException.
     */
    public void setRestrictionType(int value) {
        restrictionType = PublisherRestrictionType.valueOf(value);
    }

    public void setName(String value) {
        name = value;
    }

    public PublisherRestrictionType getRestrictionType() {
        return restrictionType;
    }

}
