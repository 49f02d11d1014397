// Stand-in for the zalnenor ad SDK's task that runs a "javascript:" URL in a WebView, which the
// first commit lacks.
package com.zalnenor.android.min;

import android.webkit.WebView;

public class JsEvaluator implements Runnable {
    public final WebView webView;
    public final String script;

    public JsEvaluator(WebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        webView.loadUrl(script);
    }
}
