/*
 * Runs commands on an OMID bridge object inside a WebView. callJs builds a javascript: URL that
 * calls the named method on window.omidBridge, only when that object is defined, with each
 * argument turned into a JavaScript literal. It then loads the script directly or posts it to the
 * WebView's handler, depending on the calling thread. callJsWithData is the media-event entry
 * point on top of it.
 */
package com.zalnenor.android.min;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

public class OmidBridge {
  public static OmidBridge instance = new OmidBridge();

  /**
   * Example: callJs(w, "start", "a", 5) builds "javascript:
   * if(window.omidBridge!==undefined){omidBridge.start("a",5)}". A null WebView makes the call do
   * nothing.
   */
  @VisibleForTesting
  public void callJs(WebView webView, String statement, Object... params) {
    if (webView == null) {
      return;
    }

    StringBuilder script = new StringBuilder(128);
    script.append("javascript: if(window.omidBridge!==undefined){omidBridge.");
    script.append(statement);
    script.append("(");

    if (params.length > 0) {
      for (Object arg : params) {
        // A null argument becomes the empty string literal "".
        if (arg == null) {
          script.append('"').append('"');
        } else if (arg instanceof String) {
          String x = arg.toString();
          // A string starting with "{" is tried as a JSON object and inlined as an object; if
          // parsing fails it falls back to a quoted string.
          if (x.startsWith("{")) {
            script.append(toObjectLiteral(x));
          } else {
            script.append(toStringLiteral(x));
          }
        } else {
          // Other values are inlined as their String.valueOf text, so a JSONObject becomes its
          // JSON text and numbers stay unquoted.
          script.append(escapeForUrl(String.valueOf(arg)));
        }
        script.append(",");
      }
      // Drops the comma left after the last argument.
      script.setLength(script.length() - 1);
    }

    script.append(")}");

    String s = script.toString();

    Handler webHandler = webView.getHandler();
    // Off the WebView's looper, the script goes into a JsEvaluator posted to the WebView's
    // handler. On that looper, or when the WebView has no handler yet, it is loaded directly.
    if (webHandler != null && Looper.myLooper() != webHandler.getLooper()) {
      webHandler.post(new JsEvaluator(webView, s));
    } else {
      webView.loadUrl(s);
    }
  }

  private static String toObjectLiteral(String json) {
    try {
      return escapeForUrl(new JSONObject(json).toString());
    } catch (JSONException e) {
      return toStringLiteral(json);
    }
  }

  private static String toStringLiteral(String value) {
    return escapeForUrl(JSONObject.quote(value));
  }

  /**
   * "%" is rewritten so loading the javascript: URL cannot read it as a percent-escape. U+2028 and
   * U+2029 are escaped because older JavaScript treats them as line breaks inside string literals.
   */
  private static String escapeForUrl(String js) {
    return js.replace("%", "\\u0025")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029");
  }

  /**
   * Without data only the event name is passed, so the bridge method gets one argument instead of
   * two.
   */
  public void callJsWithData(WebView webView, String event, JSONObject eventData) {
    if (eventData != null) {
      callJs(webView, "publishMediaEvent", event, eventData);
    } else {
      callJs(webView, "publishMediaEvent", event);
    }
  }
}
