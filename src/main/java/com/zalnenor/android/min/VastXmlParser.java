/*
 * Extracts tracking data from a parsed VAST document into an AdEventCollector using XPath queries
 * relative to a base path defined by a subclass. parseCreative runs its steps in a fixed order.
 * First come error URLs, linear tracking events, and click, impression, viewable and not-viewable
 * trackers, then the skipoffset attribute. Last come verification resources, whose location
 * depends on the version held in the collector's tag. The collector passed in is filled and
 * returned.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class VastXmlParser {

    @NonNull public abstract String getBasePath();

    @NonNull public AdEventCollector parseCreative(@NonNull Document d, @NonNull XPath xpath, @NonNull AdEventCollector res) throws XPathExpressionException {
        // Every Error element under the base path with non-blank trimmed text becomes an error
        // tracker with no offset.
        NodeList nodes = (NodeList) xpath.evaluate(getBasePath() + "/Error", d, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String tracker = node.getTextContent().trim();
            if (tracker.length() > 0) {
                res.addTracker(AdOwner.error, tracker, null);
            }
        }

        // A Tracking element is kept only if its text is non-blank, it has an event attribute, and
        // AdOwner.fromValue maps that event to a non-null value. The offset attribute is passed
        // through as raw text or null.
        nodes = (NodeList) xpath.evaluate(getCreativePath() + "/TrackingEvents/Tracking", d, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String tracker = node.getTextContent().trim();
            if (tracker.length() > 0) {
                NamedNodeMap attributes = node.getAttributes();
                if (attributes != null) {
                    Node e = attributes.getNamedItem("event");
                    Node offs = attributes.getNamedItem("offset");
                    AdOwner evt = (e == null) ? null : AdOwner.fromValue(e.getNodeValue());
                    String offsets = (offs == null) ? null : offs.getNodeValue();
                    if (evt != null) {
                        res.addTracker(evt, tracker, offsets);
                    }
                }
            }
        }
        parseVideoClicks(d, xpath, res);
        parseImpressions(d, xpath, res);
        parseViewable(d, xpath, res);
        parseNotViewable(d, xpath, res);

        // Each matched Linear element overwrites errorUrl with its skipoffset attribute, so when
        // several match, the last one wins.
        nodes = (NodeList) xpath.evaluate(getCreativePath(), d, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            res.errorUrl = TimeUtils.getAttribute(node.getAttributes(), "skipoffset");
        }

        // compare the VAST version with 4.1, padding the shorter version with zeros
        int[] required = Arrays.copyOf(new int[]{4, 1}, 2);
        // For example, parts {4, 0, 2} pads required to {4, 1, 0}, and the loop stops at index 1
        // with 0 - 1 = -1, giving the legacy path. {4, 2} gives +1 and {5} gives +1, while empty
        // parts become {0, 0} and give -4.
        int[] actual = res.tag.parts;
        if (actual.length != required.length) {
            if (actual.length > required.length) {
                required = Arrays.copyOf(required, actual.length);
            } else {
                actual = Arrays.copyOf(actual, required.length);
            }
        }
        int comparison = 0;
        for (int i = 0; i < actual.length; i++) {
            comparison = actual[i] - required[i];
            if (comparison != 0) {
                break;
            }
        }
        // Version 4.1 or newer reads Verification elements directly under the base path. Older
        // versions read them from an Extension of type AdVerifications.
        if (comparison >= 0) {
            nodes = (NodeList) xpath.evaluate(getBasePath() + "/AdVerifications/Verification", d, XPathConstants.NODESET);
        } else {
            nodes = (NodeList) xpath.evaluate(getBasePath() + "/Extensions/Extension[@type=\"AdVerifications\"]/AdVerifications/Verification", d, XPathConstants.NODESET);
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            String vendorKey = TimeUtils.getAttribute(node.getAttributes(), "vendor");
            // Because this is a break rather than a continue, later Verification elements are
            // skipped even when they name a vendor.
            if (vendorKey == null) {
                break;// stop at the first verification without vendor key
            }
            TagSnapshot per = new TagSnapshot(vendorKey);
            NodeList viewabilitySources = (NodeList) xpath.evaluate("JavaScriptResource", node, XPathConstants.NODESET);

            for (int k = 0; k < viewabilitySources.getLength(); k++) {
                Node js = viewabilitySources.item(k);
                String jsUrl = js.getTextContent().trim();
                if (jsUrl.length() > 0) {
                    NamedNodeMap attr = js.getAttributes();
                    String framework = TimeUtils.getAttribute(attr, "apiFramework");
                    // browserOptional defaults to true when the attribute is missing.
                    boolean browserOptional = TimeUtils.getBooleanAttribute(attr, "browserOptional", true);
                    if (framework == null) {
                        continue; // omit: no framework specified
                    }
                    TagSnapshot.TrackerEntry newTracker = new TagSnapshot.TrackerEntry(jsUrl,framework,browserOptional);
                    per.trackers.add(newTracker);
                }
            }
            if (per.trackers.isEmpty()) {
                continue; // no usable verification resources
            }
            // The snapshot is added to pendingEvents before its tracking events and parameters are
            // read, and it is filled afterwards through the per reference.
            res.pendingEvents.add(per);

            NodeList impressions = (NodeList) xpath.evaluate("TrackingEvents/Tracking", node, XPathConstants.NODESET);
            for (int k = 0; k < impressions.getLength(); k++) {
                Node impr = impressions.item(k);
                // Only verificationNotExecuted trackers with non-blank URLs are kept. Calling
                // equals on the constant means a null event from fromValue never matches.
                AdOwner trackingEvent = AdOwner.fromValue(TimeUtils.getAttribute(impr.getAttributes(), "event"));

                if (AdOwner.verificationNotExecuted.equals(trackingEvent)) {
                    String trackerUrl = impr.getTextContent().trim();
                    if (trackerUrl.length() > 0) {
                        SessionKey evt = new SessionKey(trackingEvent, trackerUrl,null);
                        per.vastEvents.add(evt);
                    }
                }
            }
            NodeList verificationParameters = (NodeList) xpath.evaluate("VerificationParameters", node, XPathConstants.NODESET);
            // Only the first VerificationParameters element is used, and its trimmed text becomes
            // the token.
            if (verificationParameters.getLength() > 0) {
                Node n = verificationParameters.item(0);
                per.token = n.getTextContent().trim();
            }
        }
        return res;
    }

    public static void collectText(@NonNull Document d, @NonNull XPath xpath, @NonNull String path, @NonNull Listener<String> out) throws XPathExpressionException {
        // Evaluates path against the whole document and passes each trimmed, non-blank text to out
        // in document order.
        NodeList nodes = (NodeList) xpath.evaluate(path, d, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String text = node.getTextContent().trim();
            if (text.length() > 0) {
                out.accept(text);
            }
        }
    }

    public final void parseVideoClicks(@NonNull Document d, @NonNull XPath xpath, @NonNull AdEventCollector result) throws XPathExpressionException {
        collectText(d, xpath, getCreativePath() + "/VideoClicks/ClickTracking", s -> result.addTracker(AdOwner.click,s,null));
    }

    /**
     * This method is not final, so a subclass may point the tracking, click and skipoffset queries
     * at a different element.
     */
    @NonNull public String getCreativePath() {
        return getBasePath()+"/Creatives/Creative[1]/Linear";
    }

    /**
     * Impression URLs are read under the base path, not the creative path, unlike click tracking.
     */
    public final void parseImpressions(@NonNull Document d, @NonNull XPath xpath, @NonNull AdEventCollector result) throws XPathExpressionException {
        collectText(d, xpath, getBasePath() + "/Impression", s -> result.addTracker(AdOwner.impression,s,null));
    }

    public final void parseNotViewable(@NonNull Document d, @NonNull XPath xpath, @NonNull AdEventCollector result) throws XPathExpressionException {
        collectText(d, xpath, getBasePath() + "/ViewableImpression/NotViewable", s -> result.addTracker(AdOwner.notViewable,s,null));
    }

    /**
     * Viewable and NotViewable URLs are both read under ViewableImpression of the base path.
     */
    public final void parseViewable(@NonNull Document d, @NonNull XPath xpath, @NonNull AdEventCollector result) throws XPathExpressionException {
        collectText(d, xpath, getBasePath() + "/ViewableImpression/Viewable", s -> result.addTracker(AdOwner.viewable,s,null));
    }

}
