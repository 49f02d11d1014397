// Stand-in for the zalnenor ad SDK's protobuf enum of user genders, which the first commit lacks.
package com.zalnenor.proto;

public enum UserGender {
    UserGenderUnknown
}
