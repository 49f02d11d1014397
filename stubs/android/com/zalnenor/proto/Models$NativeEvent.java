// Stand-in for the zalnenor ad SDK's protobuf message of a tracking event, which the first commit
// lacks (only named as a type, with its Builder).
package com.zalnenor.proto;

public final class Models$NativeEvent {

    public static final class Builder {
    }
}
