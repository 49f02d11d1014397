/*
 * Entry point that turns a VAST XML document into an AdEventCollector. It checks that the version
 * attribute is at least 2 and creates the collector, records every non-blank top-level Error URL
 * as an error tracker, and requires a first Ad element. It then hands the document to a wrapper or
 * inline parser, depending on which element the first Ad holds, trying Wrapper first. Error
 * trackers are collected before the Ad check so a MissingAdException can carry them. XPath
 * expression errors are turned into InvalidXPathException.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import lombok.SneakyThrows;

/**
 * Parser for VAST XML documents based on the Java XPath api.
 */
public class VastDocumentParser implements VastParser
{
    @NonNull
    @Override
    public AdEventCollector parse(@NonNull Document doc) throws NoVastTagException, UnsupportedVersionException, InvalidXPathException
    {
        // One new XPath is created per parse and passed to every helper.
        final XPath xPath = XPathFactory.newInstance().newXPath();

        try {
            // check vast version
            AdEventCollector tracker = parseVersion(doc, xPath);

            // parse the error tags
            NodeList errors = (NodeList) xPath.evaluate("//VAST/Error", doc, XPathConstants.NODESET);
            // Blank Error texts are skipped; each non-blank one is added as an error tracker with
            // a null third argument.
            for (int i = 0; i < errors.getLength(); i++) {
                String s = errors.item(i).getTextContent().trim();
                if (s.length() > 0) {
                    tracker.addTracker(AdOwner.error, s, null);
                }
            }

            // check whether there is an Ad present in our document
            checkAdPresent(doc, xPath, tracker);

            VastXmlParser parser;

            // Find the `Wrapper` Element and use the `WrapperVastParser` if it's present
            NodeList wrappers = (NodeList) xPath.evaluate("//VAST/Ad[1]/Wrapper", doc, XPathConstants.NODESET);
            // Wrapper is checked first, so if the first Ad has both elements it is parsed as a
            // wrapper.
            if (wrappers.getLength() > 0) {
                parser = new WrapperVastParser();
            }
            else {
                // Find the `InLine` Element and use the `InlineVastParser` if it's present
                NodeList inline = (NodeList) xPath.evaluate("//VAST/Ad[1]/InLine", doc, XPathConstants.NODESET);
                // If the first Ad has neither Wrapper nor InLine, parsing ends with
                // NoVastTagException.
                if (inline.getLength() > 0) {
                    parser = new InlineVastParser();
                }
                else {
                    // else we don't have any other Vast creative element present
                    throw new NoVastTagException("This is no VAST Tag", null);
                }
            }

            return parser.parseCreative(doc, xPath, tracker);
        }
        catch (XPathExpressionException e) {
            // Only XPath expression errors are wrapped; other exceptions propagate unchanged.
            throw new InvalidXPathException("Programming error: Invalid XPath!", e);
        }
    }

    @SneakyThrows
    public final void checkAdPresent(@NonNull Document doc, @NonNull XPath xPath, @NonNull AdEventCollector tracker)
    {
        // Check that at least one `ad` element is present
        NodeList ad = (NodeList) xPath.evaluate("//VAST/Ad[1]", doc, XPathConstants.NODESET);
        if (ad.getLength() == 0) {
            VastException ex = new MissingAdException("no Ad element found");
            // attach the error trackers
            final Collection<String> errorTrackers = Optionals.mapOr((Collection<SessionSource>) tracker.trackers.get(AdOwner.error), VastDocumentParser::toStringList, Collections.emptyList());
            ex.errorTrackers.addAll(errorTrackers);
            throw ex;
        }
    }

    public static List<String> toStringList(Collection<SessionSource> list) {
        return ChainedList.of(list).map((KeyExtractor<SessionSource, String>) SessionSource::getUrl).items;
    }

    @NonNull
    public final AdEventCollector parseVersion(@NonNull Document doc, @NonNull XPath xPath) throws UnsupportedVersionException, XPathExpressionException
    {
        String version = xPath.evaluate("//VAST/@version", doc);
        try {
            VastVersion parsed = new VastVersion(VastVersion.parse(version));
            // compare against the minimum supported version 2, padding the shorter one
            int[] minimum = {2};
            int[] parts = parsed.parts;
            // The shorter array is zero-padded so both have the same length: parts {1, 9} are
            // compared against {2, 0}, and parts {3} against {2}.
            if (parts.length != minimum.length) {
                if (parts.length > minimum.length) {
                    minimum = Arrays.copyOf(minimum, parts.length);
                }
                else {
                    parts = Arrays.copyOf(parts, minimum.length);
                }
            }
            int comparison = 0;
            // The first non-zero difference decides. {1, 9} against {2, 0} gives -1 and is
            // rejected; {2, 0} gives 0 and {3} gives 1, and both are accepted.
            for (int i = 0; i < parts.length; i++) {
                int diff = parts[i] - minimum[i];
                if (diff != 0) {
                    comparison = diff;
                    break;
                }
            }
            if (comparison < 0) {
                throw new UnsupportedVersionException(version);
            }
            // The collector keeps the parsed version.
            return new AdEventCollector(parsed);
        }
        catch (NumberFormatException ex) {
            // A non-numeric version part is reported with the original attribute text.
            throw new UnsupportedVersionException(version);
        }
    }
}
