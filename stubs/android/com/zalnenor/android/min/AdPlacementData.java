// Stand-in for the zalnenor ad SDK's placement data, which the first commit lacks (only named as a type).
package com.zalnenor.android.min;

public interface AdPlacementData {
}
