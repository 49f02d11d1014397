// Stand-in for an internal of the LorveRia SDK that the first commit lacks: decodes the core
// segment of an IAB TCF v2 consent string (base64url bit fields) into the first commit's VendorConsentData.
package com.lorveria.iab;

import com.lorveria.iab.models.VendorConsentData;

import java.util.Base64;

public final class ConsentStringDecoder {
    private final String bits;
    private int pos;

    private ConsentStringDecoder(String bits) {
        this.bits = bits;
    }

    /** An empty or unreadable string gives data with no consent set. */
    public static VendorConsentData decode(String consentString) {
        VendorConsentData data = new VendorConsentData();
        if (consentString == null || consentString.isEmpty()) return data;
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(consentString.split("\\.")[0]);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%8s", Integer.toBinaryString(b & 0xff)).replace(' ', '0'));
            ConsentStringDecoder d = new ConsentStringDecoder(sb.toString());
            d.pos = 6 + 36 + 36 + 12;            // version, created, last updated, CMP id
            data.setCmpVersion(d.num(12));
            data.setConsentScreen(d.num(6));
            data.setConsentLanguage("" + (char) ('A' + d.num(6)) + (char) ('A' + d.num(6)));
            data.setVendorListVersion(d.num(12));
            data.setTcfPolicyVersion(d.num(6));
            data.setServiceSpecific(d.num(1) == 1);
            d.pos += 1;                          // use of non-standard texts
            data.setSpecialFeatures(d.take(12));
            data.setPurposeConsents(d.take(24));
            data.setPurposeLegInt(d.take(24));
            d.pos += 1;                          // purpose one treatment
            data.setPublisherCountryCode("" + (char) ('A' + d.num(6)) + (char) ('A' + d.num(6)));
            data.setVendorConsents(d.vendorSection());
            data.setVendorLegInt(d.vendorSection());
            data.setTcString(consentString);
        } catch (RuntimeException e) {
            return data;
        }
        return data;
    }

    private String take(int n) {
        String s = bits.substring(pos, pos + n);
        pos += n;
        return s;
    }

    private int num(int n) {
        return Integer.parseInt(take(n), 2);
    }

    /** A bit field, or a list of ids and id ranges, turned into a '0'/'1' string indexed by vendor id. */
    private String vendorSection() {
        int maxVendorId = num(16);
        if (num(1) == 0) return take(maxVendorId);
        char[] out = new char[maxVendorId];
        java.util.Arrays.fill(out, '0');
        for (int entries = num(12); entries > 0; entries--) {
            boolean range = num(1) == 1;
            int start = num(16);
            int end = range ? num(16) : start;
            for (int id = start; id <= end && id <= maxVendorId; id++) out[id - 1] = '1';
        }
        return new String(out);
    }
}
