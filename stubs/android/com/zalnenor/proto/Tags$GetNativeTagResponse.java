// Stand-in for the zalnenor ad SDK's protobuf message of an ad server tag response, which the first
// commit lacks (only named as a type).
package com.zalnenor.proto;

public final class Tags$GetNativeTagResponse {
}
