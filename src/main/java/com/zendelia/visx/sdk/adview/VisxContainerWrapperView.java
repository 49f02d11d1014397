/*
 * Vertical LinearLayout that stacks an optional advertising label WebView on top, the ad container
 * in the middle and an optional brand markup WebView at the bottom. The label and markup views are
 * created lazily and moved to the first or last position each time their setter runs. Their HTML
 * is Base64-encoded and loaded on the view's queue. Empty or "undefined" text removes the view
 * from the layout instead. addContainer uses the child count and the label's id 10001 to pick the
 * middle slot.
 */
package com.zendelia.visx.sdk.adview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class VisxContainerWrapperView extends LinearLayout {

    public WebView advertisingLabelView;
    public WebView brandMarkupView;

    public VisxContainerWrapperView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // RelativeLayout params for a RelativeLayout parent: full width, with height taken from
        // the content.
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private WebView getAdvertisingLabelWebView() {
        if (advertisingLabelView == null) {
            advertisingLabelView = getWebView();
        }
        //We need to place Advertising Label as the first child
        removeView(advertisingLabelView);
        addView(advertisingLabelView, 0);
        return advertisingLabelView;
    }

    private WebView getBrandMarkupWebView() {
        if (brandMarkupView == null) {
            brandMarkupView = getWebView();
        }
        //We need to place Brand Markup as the last child
        removeView(brandMarkupView);
        // After the removal, getChildCount() is the index just past the last child.
        addView(brandMarkupView, getChildCount());
        return brandMarkupView;
    }

    private WebView getWebView() {
        WebView webView = new WebView(getContext());
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return webView;
    }

    private void setBackgroundTransparent(WebView webView) {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void resize(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        setLayoutParams(lp);
    }

    public void addContainer(VisxAdViewContainer adViewContainer) {
        //Places the container after the advertising label and before the brand markup
        if (getChildCount() > 0) {
            if (getChildCount() == 2) {
                addView(adViewContainer, 1);
            } else if (getChildCount() == 1) {
                if (getChildAt(0).getId() == 10001) {
                    addView(adViewContainer);
                } else {
                    addView(adViewContainer, 0);
                }
            }
        } else {
            addView(adViewContainer);
        }
    }

    public void setAdvertisingLabel(String advertisingLabel) {
        final WebView webView = getAdvertisingLabelWebView();

        // The bytes use the platform default charset and are Base64-encoded without padding for
        // loadData's "base64" mode.
        if(!TextUtils.isEmpty(advertisingLabel) && !advertisingLabel.equals("undefined")) {
            webView.setVisibility(View.VISIBLE);
            // The id 10001 is what lets addContainer recognise the label.
            webView.setId(10001);
            final String encoded = Base64.encodeToString(advertisingLabel.getBytes(),
                    Base64.NO_PADDING);
            webView.post(() -> webView.loadData(encoded, "text/html", "base64"));
            setBackgroundTransparent(webView);
        } else if(TextUtils.isEmpty(advertisingLabel) || advertisingLabel.equals("undefined")) {
            // The view is taken out of the layout, but the field still holds it, so the next call
            // re-inserts the same WebView.
            if(webView != null) {
            	removeView(webView);
            }
        } else {
            webView.setVisibility(View.GONE);
            advertisingLabelView = null;
            Log.w("VISX_SDK", "WebView for advertisingLabel not created. " +
                    "Reason: null, empty or undefined");
        }
    }

    public void setBrandMarkup(String brandMarkup) {
        final WebView webView = getBrandMarkupWebView();
        if(!TextUtils.isEmpty(brandMarkup) && !brandMarkup.equals("undefined")) {
            webView.setVisibility(View.VISIBLE);
            // addContainer checks only 10001, so a lone markup child causes the container to be
            // inserted at index 0, above it.
            webView.setId(10002);
            final String encoded = Base64.encodeToString(brandMarkup.getBytes(), Base64.NO_PADDING);
            webView.post(() -> webView.loadData(encoded, "text/html", "base64"));
            setBackgroundTransparent(webView);
        } else if(TextUtils.isEmpty(brandMarkup) || brandMarkup.equals("undefined")) {
            if(webView != null) {
            	// The field still holds the view here too, so a later call reuses it.
            	removeView(webView);
            }
        } else {
            webView.setVisibility(View.GONE);
            brandMarkupView = null;
            Log.w("VISX_SDK", "WebView for brandingMarkupLabel not created. " +
                    "Reason: null, empty or undefined");
        }
    }
}
