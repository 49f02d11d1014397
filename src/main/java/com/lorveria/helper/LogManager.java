/*
 * Gates and prints log lines to Logcat. Two static flags, both false until init runs, decide what
 * prints: debug, info, verbose, warning and error need logsEnabled, while logJson and
 * logIfInternalEnabled need internalLogsEnabled. Every message passes through formatMessage, which
 * pretty-prints JSON and shrinks known large fields, then printLog adds the "SPT_" tag prefix and
 * either logs once at the matching Log level or splits long text into chunks.
 */
package com.lorveria.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.lorveria.metadata.config.RemoteParameters;
import com.lorveria.metadata.config.beacon.KairosSettings;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    @Keep
    public enum Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    /**
     * Written only by init, from manifest metadata or the remote display-logs setting; read by
     * every log call.
     */
    private static boolean logsEnabled;
    private static boolean internalLogsEnabled;

    public static void logJson(String tag, JSONObject jsonToLog, Level level) {
        if (internalLogsEnabled) {
            printLog(tag, jsonToLog.toString(), level);
        }
    }

    private static void logIfLogsEnabled(String tag, String message, Level level) {
        if (logsEnabled) {
            printLog(tag, message, level);
        }
    }

    public static void logIfInternalEnabled(String tag, String message, Level level) {
        if (internalLogsEnabled) {
            printLog(tag, message, level);
        }
    }

    private static void printLog(String tag, String message, Level level) {
        message = formatMessage(message);

        // Length is measured after formatting, so pretty-printing can push a JSON message over the
        // limit. Over 40000 characters only a fixed notice is logged; from 4001 to 40000 the text
        // is chunked, and both paths print only when internal logs are on.
        if (message != null && message.length() > 4000) {
            if (message.length() > 40000) {
                logIfInternalEnabled("SDK", "The element was too big to fit in. - MG Scott", Level.INFO);
            } else {
                logChunked(tag, message, level);
            }
            return;
        }

        // A null here means formatMessage dropped a JSON message because internal logs are off.
        if (message == null) {
            return;
        }

        tag = "SPT_" + tag;

        switch (level) {
            case VERBOSE:
                Log.v(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
        }
    }

    public static void debug(String tag, String message) {
        logIfLogsEnabled(tag, message, Level.DEBUG);
    }

    public static void error(String tag, String message) {
        logIfLogsEnabled(tag, message, Level.ERROR);
    }

    public static void info(String tag, String message) {
        logIfLogsEnabled(tag, message, Level.INFO);
    }

    /**
     * Logs a string with chunks into Logcat
     */
    private static void logChunked(String tag, String message, Level level) {
        logIfInternalEnabled(tag, "Chunk huge string of " + message.length() + " characters", level);
        // Pieces of 3900 stay under the 4000 limit, so each chunk passes back through printLog
        // without being split again. Example: 10000 characters gives nbOfChunk 2 and three pieces,
        // 0 to 3900, 3900 to 7800 and 7800 to 10000, each preceded by a "chunk n of 3" line.
        int nbOfChunk = message.length() / 3900;
        for (int i = 0; i <= nbOfChunk; i++) {
            if ((i + 1) * 3900 >= message.length()) {
                logIfInternalEnabled(tag, "chunk " + (i + 1) + " of " + (nbOfChunk + 1) + ":\n", level);
                logIfInternalEnabled(tag, message.substring(i * 3900), level);
            } else {
                logIfInternalEnabled(tag, "chunk " + (i + 1) + " of " + (nbOfChunk + 1) + ":\n", level);
                logIfInternalEnabled(tag, message.substring(i * 3900, (i + 1) * 3900), level);
            }
        }
    }

    private static String formatMessage(String message) {
        if (message == null) {
            return "no message in log";
        }

        JSONObject jsonOutput = null;
        try {
            jsonOutput = new JSONObject(message);
        } catch (JSONException ignored) {
        }
        // Not a json object, check array
        if (jsonOutput == null) {
            try {
                new JSONArray(message);
            } catch (JSONException e) {
                // Not a json at all, neither object nor array
                return message;
            }
        }

        // Replace large parts of the JSON before printing
        if (!internalLogsEnabled) {
            // JSON, object or array, is printed only with internal logs on; returning null makes
            // printLog skip it.
            return null;
        } else if (jsonOutput != null) {
            try {
                // get throws when consent_page_content is absent and jumps to the catch, so
                // consents_list is simplified only in messages that also carry
                // consent_page_content.
                jsonOutput.get("consent_page_content");
                jsonOutput.put("consent_page_content", "Consent Page Content is correct");
                Object consentsList = jsonOutput.get("consents_list");
                if (consentsList instanceof JSONObject) {
                    jsonOutput.put("consents_list", ConsentsListUtils.simplifyConsentsList((JSONObject) consentsList));
                }
            } catch (Exception e) {
                // message does not contain any large part
            }
            message = jsonOutput.toString();
        }

        // Formatting
        Gson formatGson = new GsonBuilder().setPrettyPrinting().create();
        // Arrays, and objects without the large fields, reach here as they came and are only
        // re-indented.
        JsonReader formatJsonReader = new JsonReader(new StringReader(message));
        formatJsonReader.setLenient(true);
        message = formatGson.toJson(new JsonParser().parse(formatJsonReader));
        return message;
    }

    public static void verbose(String tag, String message) {
        logIfLogsEnabled(tag, message, Level.VERBOSE);
    }

    public static void init(Context context) {
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing metadata bundle leaves both flags false; each flag still false then takes
            // the remote isDisplayLogs value, so either source can turn logging on but neither can
            // turn it off.
            logsEnabled = bundle != null && bundle.getBoolean("SPTLogsEnabled");
            internalLogsEnabled = bundle != null && bundle.getBoolean("SPTInternalLogsOn");
            KairosSettings kairosSettings = RemoteParameters.factory.getInstance(context).getUploadSettings();
            if (!logsEnabled) {
                logsEnabled = kairosSettings.isDisplayLogs();
            }
            if (!internalLogsEnabled) {
                internalLogsEnabled = kairosSettings.isDisplayLogs();
            }
        } catch (PackageManager.NameNotFoundException e) {
            //don't log by default if no settings
        }
    }

    public static void warning(String tag, String message) {
        logIfLogsEnabled(tag, message, Level.WARNING);
    }
}
