/*
 * Handles the Wrapper element of the first Ad in a VAST document. After the base parse it sets
 * reportingEnabled from the followAdditionalWrappers attribute, then requires a non-blank
 * VASTAdTagURI, which becomes the collector's trackingUrl. A missing or blank URI throws
 * VastWrapperException carrying the URLs of the collector's error trackers.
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
import org.w3c.dom.NodeList;

/**
 * Parses VAST wrapper ads.
 */
public class WrapperVastParser extends VastXmlParser {

  @NonNull
  @Override
  public String getBasePath() {
    return "//VAST/Ad[1]/Wrapper";
  }

  @NonNull
  @Override
  public AdEventCollector parseCreative(
      @NonNull Document xml,
      @NonNull XPath xPath,
      @NonNull AdEventCollector coll) throws XPathExpressionException {
    coll = super.parseCreative(xml, xPath, coll);

    NodeList nodeList = (NodeList) xPath.evaluate("//VAST/Ad[1]/Wrapper", xml, XPathConstants.NODESET);

    // No Wrapper node gives true; otherwise the attribute is read with true as its default, so
    // only an explicit false turns reporting off.
    coll.reportingEnabled = nodeList.getLength() <= 0       ||
        TimeUtils.getBooleanAttribute(nodeList
            .item(0)
            .getAttributes(), "followAdditionalWrappers", true);

    validateWrapper(xml, xPath, coll);
    return coll;
  }

  public final void validateWrapper(
      @NonNull Document xml,
      @NonNull XPath xPath,
      @NonNull AdEventCollector coll) {
    try {
      NodeList nodeList = (NodeList) xPath.evaluate(
          "//VAST/Ad[1]/Wrapper" + "/VASTAdTagURI",
          xml,
          XPathConstants.NODESET);

      // The text is trimmed, so a URI made only of whitespace counts as empty and leads to the
      // exception below.
      String tagUrl = nodeList.getLength() > 0
          ? nodeList.item(0).getTextContent().trim()
          : null;

      // The error URLs are collected before the check so the exception can carry them; no error
      // trackers gives an empty list.
      List protoError = Optionals
          .mapOr(
              coll.trackersByType.get(AdOwner.error),
              WrapperVastParser::extractUrls,
              Collections.emptyList());

      if (tagUrl != null && tagUrl.length() != 0) {
        coll.trackingUrl = tagUrl;
      } else {
        VastException ex = new VastWrapperException("wrapper without VASTAdTagURI");
        ex.errorReasons.addAll(protoError);
        throw ex;
      }
    } catch (Throwable thr) {
      // Every throwable, including the VastWrapperException above and XPath errors, is rethrown as
      // it is, not wrapped, so callers see the original type.
      throw sneakyThrow(thr);
    }
  }

  /**
   * Maps each tracker through SessionSource::getUrl, keeping order and duplicates.
   */
  public static List extractUrls(Collection trackers) {
    return ChainedList.of(trackers).map(SessionSource::getUrl).asList;
  }

  // rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
