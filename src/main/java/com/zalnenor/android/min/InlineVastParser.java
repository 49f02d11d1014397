/*
 * Extends the generic VAST creative parsing for an inline ad. After the base class fills the
 * collector, it adds media files, the click-through URL, the duration, the request token and
 * universal ad ids, all read with XPath from the first Ad's InLine element or from
 * getCreativePath. Every query is built from getBasePath or getCreativePath, so changing either
 * moves the queries with it. If Duration is missing or unset, a LinearVastException with code 101
 * aborts the parse, carrying the error tracker URLs already in the collector. The collector
 * returned by the base class is the one mutated and returned.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lombok.SneakyThrows;

public class InlineVastParser extends VastXmlParser
{
    @Override
    @NonNull
    public AdEventCollector parseCreative(@NonNull Document doc, @NonNull XPath xPath, @NonNull AdEventCollector tracker) throws XPathExpressionException
    {
        // The base class runs first, and every later step reads and writes the collector it
        // returns, including the error trackers that parseDuration reads.
        AdEventCollector collector = super.parseCreative(doc, xPath, tracker);

        // parse Media Files
        NodeList files = (NodeList) xPath.evaluate(getCreativePath() + "/MediaFiles/MediaFile", doc, XPathConstants.NODESET);
        // Each MediaFile element with non-blank text becomes one entry; elements with blank text
        // are skipped without error.
        for (int i = 0; i < files.getLength(); i++) {
            Node node = files.item(i);
            String uri = node.getTextContent().trim();
            if (uri.length() > 0) {
                NamedNodeMap attr = node.getAttributes();
                String type = TimeUtils.getAttribute(attr, "type");
                // A missing or non-numeric width leaves 0. For example, width="640px" makes
                // parseInt throw, so the width stays 0. Height and bitrate follow the same rule.
                int width = 0;
                String widthString = TimeUtils.getAttribute(attr, "width");
                if (widthString != null) {
                    try {
                        width = Integer.parseInt(widthString);
                    }
                    catch (Exception ignored) {
                        // leave default value
                    }
                }
                int height = 0;
                String heightString = TimeUtils.getAttribute(attr, "height");
                if (heightString != null) {
                    try {
                        height = Integer.parseInt(heightString);
                    }
                    catch (Exception ignored) {
                        // leave default value
                    }
                }
                int bitrate = 0;
                String bitRateString = TimeUtils.getAttribute(attr, "bitrate");
                if (bitRateString != null) {
                    try {
                        bitrate = Integer.parseInt(bitRateString);
                    }
                    catch (Exception ignored) {
                        // leave default value
                    }
                }
                // When these attributes are absent, scalable defaults to false and
                // maintainAspectRatio to true.
                boolean scalable = TimeUtils.getBooleanAttribute(attr, "scalable", false);
                boolean maintainAspectRatio = TimeUtils.getBooleanAttribute(attr, "maintainAspectRatio", true);

                MediaFile f = new MediaFile(uri, type, width, height, bitrate, scalable, maintainAspectRatio, false);
                collector.mediaFiles.add(f);
            }
        }

        // parse Clickthrough
        parseClickThrough(doc, xPath, collector);

        // parse duration
        parseDuration(doc, xPath, collector);

        // Request Token
        NodeList nn = (NodeList) xPath.evaluate(getBasePath() + "/AdServingId", doc, XPathConstants.NODESET);
        // Only the first AdServingId is used, trimmed; null text leaves requestToken as it was.
        if (nn.getLength() > 0) {
            String value = nn.item(0).getTextContent();
            if (value != null) {
                collector.requestToken = value.trim();
            }
        }

        // Universal ad Id
        NodeList uAdIdNodes = (NodeList) xPath.evaluate(getBasePath() + "/Creatives/Creative[1]/UniversalAdId", doc, XPathConstants.NODESET);
        // Universal ids are read only from the first Creative. Each element adds one entry, and
        // UniversalAdId turns an empty registry or id into "unknown".
        for (int i = 0; i < uAdIdNodes.getLength(); i++) {
            Node node = uAdIdNodes.item(i);
            String idRegistry = TimeUtils.getAttribute(node.getAttributes(), "idRegistry");
            String id = node.getTextContent();
            id = id == null ? null : id.trim();
            UniversalAdId universalAdId = new UniversalAdId(idRegistry, id);
            collector.universalAdIds.add(universalAdId);
        }

        return collector;
    }

    @SneakyThrows
    public final void parseDuration(@NonNull Document doc, @NonNull XPath xPath, @NonNull AdEventCollector collector)
    {
        NodeList nodes = (NodeList) xPath.evaluate(getCreativePath() + "/Duration", doc, XPathConstants.NODESET);

        // get error tracker list
        final Collection<String> errorTrackers = Optionals.mapOr((Collection<SessionSource>) collector.trackers.get(AdOwner.error), InlineVastParser::toStringList, Collections.emptyList());

        if (nodes.getLength() == 0) {
            VastException ex = new LinearVastException("Linear is missing Duration element", null, 101);
            ex.errorTrackers.addAll(errorTrackers);
            throw ex;
        }
        String value = nodes.item(0).getTextContent();
        if (value == null) {

            VastException ex = new LinearVastException("Duration value is not set", null, 101);
            ex.errorTrackers.addAll(errorTrackers);
            throw ex;
        }
        // The text is passed to TimeUtils.parseTime without trimming.
        collector.duration = TimeUtils.parseTime(value);
    }

    public final void parseClickThrough(@NonNull Document doc, @NonNull XPath xPath, @NonNull AdEventCollector tracker) throws XPathExpressionException
    {
        // The callback runs for each text that collectText finds under ClickThrough.
        VastXmlParser.collectText(doc, xPath, getCreativePath() + "/VideoClicks/ClickThrough", url -> {
            tracker.setClickThroughUrl(url);
        });
    }

    @Override
    @NonNull
    public String getBasePath()
    {
        // Ad[1] limits every inline query to the first Ad in the document.
        return "//VAST/Ad[1]/InLine";
    }

    /**
     * Turns tracker sources into their URL strings for exception reporting.
     */
    public static List<String> toStringList(Collection<SessionSource> list) {
        return ChainedList.of(list).map((KeyExtractor<SessionSource, String>) SessionSource::getUrl).items;
    }
}
