/*
 * Records one ad event (which ad, whether shown or clicked, in which format and when) and converts
 * it to and from the service JSON. fromJson reads the nested ad through Helper.getObject into an
 * Ad and both enums as numbers through Helper.getEnum. toJsonObject writes the same four keys into
 * a new org.json object.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

/**
 * An ad shown or clicked. JSON: a ad {i, l}, t logType, f format, d dateTime.
 */
public class AdLog implements EntityFromJson, EntityToJson {

    /**
     * ad is a whole Ad object, null until set or read.
     */
    private Ad ad;
    private LogType logType;
    private AdFormat format;
    private Date dateTime;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                case "a": ad = Helper.getObject(parser, Ad.class); break;
                // The constant passed with each enum read is that enum's first constant,
                // LogType.NOT_DEFINED here and AdFormat.SMALL on the next line, and both have
                // number 0.
                case "t": logType = Helper.getEnum(parser, LogType.NOT_DEFINED); break;
                case "f": format = Helper.getEnum(parser, AdFormat.SMALL); break;
                case "d": dateTime = Helper.getDate(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putObject(json, "a", ad);
        Helper.putEnum(json, "t", logType);
        Helper.putEnum(json, "f", format);
        Helper.putDate(json, "d", dateTime);
        return json;
    }

    public Ad getAd() { return ad; }

    public void setAd(Ad ad) { this.ad = ad; }

    public LogType getLogType() { return logType; }

    public void setLogType(LogType logType) { this.logType = logType; }

    public AdFormat getFormat() { return format; }

    public void setFormat(AdFormat format) { this.format = format; }

    public Date getDateTime() { return dateTime; }

    public void setDateTime(Date dateTime) { this.dateTime = dateTime; }
}
