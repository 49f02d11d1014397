/*
 * Holds the ad service's reply after sessions are sent: status flags, account and device ids and
 * details, premium info and three lists of ads by format. The class has getters only, so its
 * fields are filled only by fromJson reading a Jackson stream. toJsonObject writes the same keys
 * back into a new org.json object.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * The ad service's reply to the sessions sent. JSON: s status bits (0x01 sessions stored,
 * 0x02 account, 0x04 device, 0x08 info), a accountId, al alias, e email, d deviceId, i info,
 * sa smallAds, ba bigAds, bd bandAds.
 */
public class SessionResponse implements EntityFromJson, EntityToJson {

    /**
     * Flags combine by OR. For example, s = 0x05 means the sessions were stored (0x01) and the
     * device bit (0x04) is set, so each flag is tested with status & mask rather than by comparing
     * whole values.
     */
    private int status;
    private UUID accountId;
    private String alias;
    private String email;
    private UUID deviceId;
    private Info info;
    private List<Ad> smallAds;
    private List<Ad> bigAds;
    private List<Ad> bandAds;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                // A missing s leaves status at 0, which has no flag set.
                case "s": status = Helper.getInt(parser); break;
                // accountId and deviceId stay null unless the reply carries a and d.
                case "a": accountId = Helper.getUUID(parser); break;
                case "al": alias = Helper.getString(parser); break;
                case "e": email = Helper.getString(parser); break;
                case "d": deviceId = Helper.getUUID(parser); break;
                case "i": info = Helper.getObject(parser, Info.class); break;
                // Each ad list stays null when its key is absent, and with no setters nothing else
                // can fill it.
                case "sa": smallAds = Helper.getList(parser, Ad.class); break;
                case "ba": bigAds = Helper.getList(parser, Ad.class); break;
                case "bd": bandAds = Helper.getList(parser, Ad.class); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putInt(json, "s", status);
        Helper.putUUID(json, "a", accountId);
        Helper.putString(json, "al", alias);
        Helper.putString(json, "e", email);
        Helper.putUUID(json, "d", deviceId);
        Helper.putObject(json, "i", info);
        Helper.putList(json, "sa", smallAds);
        Helper.putList(json, "ba", bigAds);
        Helper.putList(json, "bd", bandAds);
        return json;
    }

    public int getStatus() { return status; }

    public UUID getAccountId() { return accountId; }

    public String getAlias() { return alias; }

    public String getEmail() { return email; }

    public UUID getDeviceId() { return deviceId; }

    public Info getInfo() { return info; }

    public List<Ad> getSmallAds() { return smallAds; }

    public List<Ad> getBigAds() { return bigAds; }

    public List<Ad> getBandAds() { return bandAds; }
}
