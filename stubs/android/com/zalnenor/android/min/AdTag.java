// Stand-in for the zalnenor ad SDK's VAST ad tag, which the first commit lacks (only named as a type).
package com.zalnenor.android.min;

public class AdTag {
}
