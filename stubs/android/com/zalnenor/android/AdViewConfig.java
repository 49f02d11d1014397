// Stand-in for the zalnenor ad SDK's ad view configuration interface, which the first commit lacks
// (only named as a type bound).
package com.zalnenor.android;

public interface AdViewConfig {
}
