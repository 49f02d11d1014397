// Stand-in for the zalnenor ad SDK's protobuf enum of the placement context, which the first commit
// lacks (only named as a type).
package com.zalnenor.proto;

public enum PlacementContext {
    PlacementContextUnknown
}
