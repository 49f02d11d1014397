// Stand-in for the zalnenor ad SDK's protobuf enum of operating systems, which the first commit
// lacks (only named as a type).
package com.zalnenor.proto;

public enum OperatingSystem {
    OperatingSystemUnknown
}
