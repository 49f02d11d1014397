// Stand-in for the zalnenor ad SDK's protobuf enum of device types, which the first commit lacks
// (only named as a type).
package com.zalnenor.proto;

public enum DeviceType {
    DeviceTypeUnknown
}
