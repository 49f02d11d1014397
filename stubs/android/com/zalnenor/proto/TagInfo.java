// Stand-in for the zalnenor ad SDK's protobuf message TagInfo, which the first commit lacks (only named as a type).
package com.zalnenor.proto;

public final class TagInfo {
}
