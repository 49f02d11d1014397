package com.lorveria.cmp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.lorveria.R;
import com.lorveria.cmp.model.CmpConfig;

import org.json.JSONObject;

/**
 * Shows the consent page in a WebView. The page reports choices through the "mobileInterface" JS
 * object. Each callback notifies CmpManager2 and then closes.
 */
public class CmpWebViewActivity extends Activity {

    private String consentPageUrl;
    private String consentPageContent;
    private WebView webView;
    private boolean settingsMode = false;

    /**
     * Returns false when the manager holds no config. The page then stays unloaded and invisible.
     */
    private boolean loadConfig(){
        CmpConfig config = CmpManager2.getInstance().getConfig();
        if( config == null ){
            return false;
        }

        consentPageUrl = config.getConsentPageUrl();
        consentPageContent = config.getConsentPageContent();
        settingsMode = CmpManager2.getInstance().isSettingsMode();

        return true;
    }

    // region BackPressed

    @Override
    public void onBackPressed(){
        // Outside settings mode the user must choose in the page, so back only shows a hint.
        if( settingsMode ) {
            super.onBackPressed();
            closeActivity();
            finish();
        }
        else {
            Toast.makeText(this, R.string.make_a_choice, Toast.LENGTH_SHORT).show();
        }
    }

    // endregion

    // region Activity LifeCycle

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmp_webview);

        // Runs before onResume sets the running flag. A recreated activity finds the flag set and
        // does not fire a second display event.
        showDisplayEvent();

        webView = findViewById(R.id.cmp_webview);
        // Kept hidden until onPageFinished, so the page is not seen half-rendered.
        webView.setVisibility(View.INVISIBLE);

        // Remote WebView debugging is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.getSettings().setJavaScriptEnabled(true);
        // Android calls these methods on a WebView background thread, not the main thread.
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void onAccept(String value1, String value2, String value3) {
                CmpManager2.getInstance().onButtonEvent(CmpWebViewActivity.this, ButtonEventType.accept, value1, value2, value3);
                closeActivity();
                finish();
            }

            @JavascriptInterface
            public void onRefuse(String value1, String value2, String value3) {
                CmpManager2.getInstance().onButtonEvent(CmpWebViewActivity.this, ButtonEventType.refuse, value1, value2, value3);
                closeActivity();
                finish();
            }

            @JavascriptInterface
            public void onSave(String value1, String value2, String value3) {
                CmpManager2.getInstance().onButtonEvent(CmpWebViewActivity.this, ButtonEventType.save, value1, value2, value3);
                closeActivity();
                finish();
            }

            @JavascriptInterface
            public void onCancel() {
                CmpManager2.getInstance().onButtonEvent(CmpWebViewActivity.this, ButtonEventType.cancel, null, null, null);
                closeActivity();
                finish();
            }

            @JavascriptInterface
            public void onError(String platform, String message) {
                CmpManager2.getInstance().reportError(CmpWebViewActivity.this, platform, message);
                closeActivity();
                finish();
            }

        }, "mobileInterface");

    }

    @Override
    protected void onResume(){
        super.onResume();

        if( !loadConfig() ){
            return;
        }

        // This runs on every resume, so the page reloads each time the activity returns to the
        // foreground.
        if( loadConsentPage() ) {
            CmpManager2.getInstance().setActivityRunning(true);
        }

    }

    /**
     * Settings mode always sends onCMPSettingsClose. Otherwise completion is sent only when
     * onButtonEvent has already cleared the flag. onError does not clear it, so no completion
     * event follows an error.
     */
    private void closeActivity() {

        // CMP Events

        CmpManager2 manager = CmpManager2.getInstance();

        if( manager.getEventsHandler() != null ) {
            if (manager.isSettingsMode()) {
                manager.getEventsHandler().onCMPSettingsClose();
            }
            else if( !manager.isActivityRunning() ){
                manager.getEventsHandler().onCMPCompletion(true, null);
            }
        }

        // Cleared last, so the check above still sees the flag as set by the button callbacks.
        manager.setActivityRunning(false);
    }

    private void showDisplayEvent() {

        // CMP Events

        CmpManager2 manager = CmpManager2.getInstance();

        if( !manager.isActivityRunning() && manager.getEventsHandler() != null ){
            if( manager.isSettingsMode() ){
                manager.getEventsHandler().onCMPSettingsDisplay();
            }
            else{
                manager.getEventsHandler().onCMPDisplay();
            }
        }

        manager.setActivityRunning(true);
        
    }

    private boolean loadConsentPage() {

        // The content is loaded with consentPageUrl as its base URL, so relative links and the
        // page origin resolve against that URL. A null MIME type means text/html.
        webView.loadDataWithBaseURL(consentPageUrl, consentPageContent, null, null, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if( settingsMode ) {
                    // The page must define a global setupSettings function.
                    webView.evaluateJavascript("setupSettings(" + jsArgument(CmpManager2.getInstance().getConsentPageId()) + ")", null);
                }

                webView.setVisibility(View.VISIBLE);
            }
        });

        return true;

    }

    /**
     * Numeric strings are passed bare, e.g. "42" gives 42 and "-3.5" gives -3.5. Null gives the
     * null literal. Anything else is JSON-quoted, e.g. abc gives "abc".
     */
    private static String jsArgument(String value) {
        if (value == null) {
            return "null";
        }
        if (value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return JSONObject.quote(value);
    }


    /**
     * The action strings differ from the names: refuse is sent as "deny", error as "onError", and
     * cancel as an empty string.
     */
    @Keep
    public enum ButtonEventType {
        save, accept, refuse, cancel, error;

        public String stringRepresentation() {
            switch (this) {
                case save:
                    return "save";
                case accept:
                    return "accept";
                case refuse:
                    return "deny";
                case error:
                    return "onError";
                default:
                    return "";
            }
        }
    }

    // endregion
}
