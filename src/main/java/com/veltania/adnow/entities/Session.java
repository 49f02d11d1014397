/*
 * Gathers what was logged during one use of the app and converts it to and from the service JSON.
 * That covers the account and device, where it happened, which ads were shown or clicked, the app
 * events and an optional log entry. fromJson reads nested objects and lists by passing the parser
 * and the element class to Helper.getObject and Helper.getList. toJsonObject writes the same
 * fourteen keys into a new org.json object with the matching put helpers.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One use of the app, kept until the ad service has stored it. JSON: i id, sd startDate,
 * ed endDate, c completion, a account, d device, ct connectionType, la latitude, lo longitude,
 * cc countryCode, ci city, al adLogs, ev events, li logInfo.
 */
public class Session implements EntityFromJson, EntityToJson {

    /**
     * In this class, id is set only through setId or the i key.
     */
    private UUID id;
    private Date startDate;
    private Date endDate;
    private int completion;
    private Account account;
    private Device device;
    /**
     * connectionType is a plain int, read and written as a number with no enum behind it.
     */
    private int connectionType;
    /**
     * The primitive coordinates read 0.0 when la or lo is absent, which cannot be told apart from
     * a point at 0,0.
     */
    private double latitude;
    private double longitude;
    private String countryCode;
    private String city;
    /**
     * adLogs and events stay null when their keys are missing and no setter was called.
     */
    private List<AdLog> adLogs;
    private List<Event> events;
    private LogInfo logInfo;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // Each pass reads a key, steps onto its value and hands the parser to the matching reader.
        // A key not listed, even one holding a nested object or array, is skipped whole by
        // parseIgnoreRecursive, so the loop resumes on the next key.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                case "i": id = Helper.getUUID(parser); break;
                case "sd": startDate = Helper.getDate(parser); break;
                case "ed": endDate = Helper.getDate(parser); break;
                case "c": completion = Helper.getInt(parser); break;
                case "a": account = Helper.getObject(parser, Account.class); break;
                case "d": device = Helper.getObject(parser, Device.class); break;
                case "ct": connectionType = Helper.getInt(parser); break;
                case "la": latitude = Helper.getDouble(parser); break;
                case "lo": longitude = Helper.getDouble(parser); break;
                case "cc": countryCode = Helper.getString(parser); break;
                case "ci": city = Helper.getString(parser); break;
                case "al": adLogs = Helper.getList(parser, AdLog.class); break;
                case "ev": events = Helper.getList(parser, Event.class); break;
                // If the stored entry is read back through LogInfo.fromJson, which skips da,
                // logInfo keeps its platform, country and value but loses the attached data that
                // toJsonObject sent.
                case "li": logInfo = Helper.getObject(parser, LogInfo.class); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Each call builds a new object from the current fields. The order of the puts does not
        // matter, since a JSON object's keys are unordered.
        Helper.putUUID(json, "i", id);
        Helper.putDate(json, "sd", startDate);
        Helper.putDate(json, "ed", endDate);
        Helper.putInt(json, "c", completion);
        Helper.putObject(json, "a", account);
        Helper.putObject(json, "d", device);
        Helper.putInt(json, "ct", connectionType);
        Helper.putDouble(json, "la", latitude);
        Helper.putDouble(json, "lo", longitude);
        Helper.putString(json, "cc", countryCode);
        Helper.putString(json, "ci", city);
        Helper.putList(json, "al", adLogs);
        Helper.putList(json, "ev", events);
        Helper.putObject(json, "li", logInfo);
        return json;
    }

    public UUID getId() { return id; }

    public void setId(UUID id) { this.id = id; }

    public Date getStartDate() { return startDate; }

    public void setStartDate(Date startDate) { this.startDate = startDate; }

    public Date getEndDate() { return endDate; }

    public void setEndDate(Date endDate) { this.endDate = endDate; }

    /** Bits of AnalyticsManager's session state. */
    public int getCompletion() { return completion; }

    public void setCompletion(int completion) { this.completion = completion; }

    public Account getAccount() { return account; }

    public void setAccount(Account account) { this.account = account; }

    public Device getDevice() { return device; }

    public void setDevice(Device device) { this.device = device; }

    public int getConnectionType() { return connectionType; }

    public void setConnectionType(int connectionType) { this.connectionType = connectionType; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public String getCountryCode() { return countryCode; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public List<AdLog> getAdLogs() { return adLogs; }

    public void setAdLogs(List<AdLog> adLogs) { this.adLogs = adLogs; }

    public List<Event> getEvents() { return events; }

    public void setEvents(List<Event> events) { this.events = events; }

    public LogInfo getLogInfo() { return logInfo; }

    public void setLogInfo(LogInfo logInfo) { this.logInfo = logInfo; }
}
