/*
 * A process-wide singleton that carries one consent-screen session. start records the page id,
 * config, mode and events handler, then opens CmpWebViewActivity, which reads these back through
 * package-private getters. The activity reports its outcome through onButtonEvent or reportError,
 * and both call the CmpListener. setListener must therefore run before the activity reports
 * anything.
 */
package com.lorveria.cmp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lorveria.LorveRia;
import com.lorveria.cmp.model.CmpConfig;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.ApiError;
import com.lorveria.metadata.MetadataReporter;

public class CmpManager2 {

    private String consentPageId;
    private boolean settingsMode;
    private boolean activityRunning = false;
    private LorveRia.CMPEventsHandler eventsHandler;
    private CmpConfig config;
    private CmpListener listener;
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile CmpManager2 instance;

    /**
     * Refuses a second construction once the instance exists.
     */
    private CmpManager2() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class");
        }
    }

    public static CmpManager2 getInstance() {
        if (instance == null) {
            synchronized (CmpManager2.class) {
                if (instance == null) {
                    instance = new CmpManager2();
                }
            }
        }

        return instance;
    }

    /**
     * The first callback carries the error reported by reportError; the second carries the results
     * from handleAction: consent string, consents list and version.
     */
    public interface CmpListener {
        void onAction(Context context, String consentPageId, String action, boolean settings);
        void onAction(String consentString, String consentsList, String version, String action, boolean settings);
    }

    // region Launching

    public void start(Context context, boolean settings, String consentPageId, CmpConfig serverConfig, LorveRia.CMPEventsHandler eventsHandler){

        // These fields are set before the launch because the activity reads them through the
        // getters; a new start replaces the previous session.
        this.eventsHandler = eventsHandler;
        this.consentPageId = consentPageId;
        this.config = serverConfig;
        this.settingsMode = settings;

        launchActivity(context);

    }

    public void setListener(CmpListener listener) {
        this.listener = listener;
    }

    private void launchActivity(Context context){
        Intent intent = new Intent(context, CmpWebViewActivity.class);
        context.startActivity(intent);
    }

    /**
     * Set by the activity through setActivityRunning and cleared when a button event arrives.
     */
    public boolean isActivityRunning() {
        return activityRunning;
    }

    void setActivityRunning(boolean activityRunning) {
        this.activityRunning = activityRunning;
    }

    /**
     * The running flag is cleared at once, and the handling is posted to the main looper so the
     * listener runs on the UI thread whatever thread calls this.
     */
    void onButtonEvent(Activity activity, CmpWebViewActivity.ButtonEventType eventType, String value1, String value2, String value3) {
        setActivityRunning(false);
        new Handler(activity.getMainLooper()).post(() -> handleAction(eventType, value1, value2, value3));
    }

    /**
     * save, accept, refuse and error forward value1 to value3 as the consent string, consents list
     * and version; cancel only logs and calls no listener.
     */
    private void handleAction(CmpWebViewActivity.ButtonEventType eventType, String value1, String value2, String value3) {

        final String LOG_TAG = "CmpWebView";

        LogManager.logIfInternalEnabled(LOG_TAG, "handleCmpAction eventType : " + eventType.stringRepresentation(), LogManager.Level.DEBUG);

        switch (eventType) {
            case save:
            case accept:
            case refuse:
            case error: {
                listener.onAction(value1, value2, value3, eventType.stringRepresentation(), settingsMode);
                break;
            }
            case cancel:
                LogManager.logIfInternalEnabled(LOG_TAG, "handleCmpAction did choose cancel", LogManager.Level.DEBUG);
                break;
        }
    }

    /**
     * Sends the error to the metadata reporter and then tells the listener with the "error"
     * action; the running flag is not changed here.
     */
    void reportError(Context context, String platform, String message) {
        ApiError apiError = new ApiError("Android CMPError", platform, message, null);
        MetadataReporter reporter = new MetadataReporter(context);
        reporter.report(context, apiError);
        listener.onAction(context, consentPageId, CmpWebViewActivity.ButtonEventType.error.stringRepresentation(), settingsMode);
    }

    LorveRia.CMPEventsHandler getEventsHandler() {
        return eventsHandler;
    }

    String getConsentPageId() {
        return consentPageId;
    }

    boolean isSettingsMode() {
        return settingsMode;
    }

    CmpConfig getConfig() {
        return config;
    }

    // endregion

}
