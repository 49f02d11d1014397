/*
 * Extracts one video URL from page text by finding a quality-specific marker such as sd_src:" and
 * taking the text up to the next double quote. The quality is fixed at construction from a string.
 * parseSource always returns a SimpleSourceUrl, whose url is set only when the candidate passes
 * UrlChecker.
 */
package com.raltatia;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public final class VideoSourceParser extends SourceParser {

    public enum VideoQuality {
        SD("sd_src:\""),
        HD("hd_src:\"");

        private String quality;

        VideoQuality(String quality) {
            this.quality = quality;
        }

        public final String getPrefix() {
            return quality;
        }
    }

    public VideoQuality quality;

    public VideoSourceParser(@NonNull NetworkStateReader networkStateReader, @NonNull HttpClient httpRequestHandler, String str) {
        super(networkStateReader, httpRequestHandler);
        str.hashCode();
        char c = 65535;
        // Any string except "SD" selects HD, including unknown values; str must not be null, since
        // hashCode is called on it.
        switch (str.hashCode()) {
            case 2300:
                if (str.equals("HD")) {
                    c = 1;
                    break;
                }
                break;
            case 2641:
                if (str.equals("SD")) {
                    c = 0;
                    break;
                }
                break;
        }
        switch (c) {
            default:
                this.quality = VideoQuality.HD;
                return;
            case 0:
                this.quality = VideoQuality.SD;
                return;
        }
    }

    @Override
    public final SourceUrl parseSource(String sources) {

        SourceUrl content = new SimpleSourceUrl();
        if (TextUtils.isEmpty(sources)) {
            return content;
        }
        String urlPrefix = this.quality.getPrefix();

        if (sources.contains(urlPrefix)) {
            String[] sourcesArray;
            String urlLink;
            String urlLinkArray[];

            // split treats the prefix as a regular expression, which works because these prefixes
            // hold no special characters, and only the text after the first marker is used.
            // Example: a sd_src:"V",b splits into "a " and V",b, and splitting the second part on
            // the quote gives V.
            sourcesArray = sources.split(urlPrefix);

            if (sourcesArray.length > 1 && sourcesArray[1] != null) {
                urlLinkArray = sourcesArray[1].split("\"");
                if (urlLinkArray.length > 0 && urlLinkArray[0] != null) {
                    urlLink = urlLinkArray[0];
                    if (UrlChecker.isValid(UrlChecker.normalize(urlLink))) {
                        this.quality.name();

                        content.url = urlLink;
                    }
                }
            }
        }
        return content;
    }

}
