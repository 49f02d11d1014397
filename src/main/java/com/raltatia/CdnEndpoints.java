/*
 * Holds two fixed CdnEndpoint constants, each pairing a base download URL with a label, plus a
 * shared instance; none of them change at runtime.
 */
package com.raltatia;

import org.jetbrains.annotations.NotNull;

public final class CdnEndpoints {

    @NotNull
    public static final CdnEndpoints instance = new CdnEndpoints();

    @NotNull
    public static final CdnEndpoint cloudFrontEndpoint = new CdnEndpoint("https://downloads-one.example", "cloudfront https");
    @NotNull
    public static final CdnEndpoint akamaiEndpoint = new CdnEndpoint("https://downloads-two.example/files", "akamai https");

}
