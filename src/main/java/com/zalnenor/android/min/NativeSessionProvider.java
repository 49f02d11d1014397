/*
 * Assembles a native-session creation request from app and device configuration, a user provider
 * that supplies the advertising ID, a client token carrying the publisher ID, and ad info that
 * supplies position, gender and label. Each call to get rebuilds the request from scratch, so the
 * values read from the sources at that moment are the ones sent. Most string fields are handed to
 * their setters through Optionals.ifPresent. Platform, MIME types, API versions and the
 * verification service are written on every build.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.DevicePlatform;
import com.zalnenor.proto.Sessions$CreateNativeSessionRequest;
import com.zalnenor.proto.UserGender;
import com.zalnenor.proto.VerificationService;

public class NativeSessionProvider implements ValueProvider<Sessions$CreateNativeSessionRequest> {
    @NonNull
    public final ConfigSource params;
    @NonNull public final ValueProvider<SessionRequest2> userProvider;
    @NonNull
    public final ClientToken publisherInfo;
    @NonNull
    public final AdInfo deviceInfo;

    public NativeSessionProvider(@NonNull ValueProvider<SessionRequest2> aaid, @NonNull ConfigSource params,
                          @NonNull ClientToken ci, @NonNull AdInfo dev) {
        this.params = Optionals.requireValue(params);
        this.userProvider = Optionals.requireValue(aaid);
        this.publisherInfo = Optionals.requireValue(ci);
        this.deviceInfo = Optionals.requireValue(dev);
    }

    public Sessions$CreateNativeSessionRequest buildRequest() {
        Sessions$CreateNativeSessionRequest.Builder builder = Sessions$CreateNativeSessionRequest.newBuilder();

        Optionals.ifPresent(params.getAppName(),builder::setAppName);
        Optionals.ifPresent(params.getAppVersion(),builder::setAppVersion);
        Optionals.ifPresent(params.getBundleId(),builder::setBundleId);

        // The abuse level is sent as a decimal string and only when it is positive. For example,
        // level 2 becomes "2", while 0 or a negative level leaves the field unset.
        int publisherAbuseLevel = params.getPublisherAbuseLevel();
        if (publisherAbuseLevel > 0) {
            builder.setPublisherAbuseLevel(String.valueOf(publisherAbuseLevel));
        }

        // Position is copied only when it is greater than zero, so 0 leaves the builder default in
        // place.
        int mainAreaPercentage = deviceInfo.getPosition();
        if (mainAreaPercentage > 0) {
            builder.setPosition(mainAreaPercentage);
        }

        UserGender gender = deviceInfo.getTagInfo();

        // UserGenderUnknown is treated as not set and is skipped.
        if (gender != UserGender.UserGenderUnknown) {
            builder.setGender(gender);
        }
        Optionals.ifPresent(deviceInfo.getLabel(),builder::setLabel);
        Optionals.ifPresent(params.getDeviceMake(),builder::setDeviceMake);
        // The platform is fixed to Android whatever the configuration says.
        builder.setPlatform(DevicePlatform.DevicePlatformAndroid);
        Optionals.ifPresent(params.getConnectionType(),builder::setConnectionType);
        Optionals.ifPresent(params.getDeviceModel(),builder::setDeviceModel);
        Optionals.ifPresent(params.getDeviceType(),builder::setDeviceType);
        Optionals.ifPresent(params.getOsVersion(),builder::setOsVersion);
        Optionals.ifPresent(params.getLanguage(),builder::setLanguage);
        Optionals.ifPresent(params.getCountry(),builder::setCountry);
        Optionals.ifPresent(params.getCarrier(),builder::setCarrier);
        // userProvider.get() is called on every build, and its result must not be null because
        // advertisingId is read from it directly.
        Optionals.ifPresent(userProvider.get().advertisingId,builder::setAdvertisingId);
        // publisherInfo.token is dereferenced directly here, so it must be non-null for the same
        // reason.
        Optionals.ifPresent(publisherInfo.token.getPublisherId(),builder::setPublisherId);
        Optionals.ifPresent(params.getTimezone(),builder::setTimezone);
        Optionals.ifPresent(params.getUserAgent(),builder::setUserAgent);
        Optionals.ifPresent(params.getScreenSize(),builder::setScreenSize);
        Optionals.ifPresent(params.getScreenDensity(),builder::setScreenDensity);
        Optionals.ifPresent(params.getOrientation(),builder::setOrientation);
        Optionals.ifPresent(params.getInstallerPackage(),builder::setInstallerPackage);
        Optionals.ifPresent(params.getLocale(),builder::setLocale);
        Optionals.ifPresent(params.getHardwareVersion(),builder::setHardwareVersion);
        Optionals.ifPresent(params.getSdkVersion(),builder::setSdkVersion);
        Optionals.ifPresent(params.getPlacementId(),builder::setPlacementId);
        Optionals.ifPresent(params.getAppStoreUrl(),builder::setAppStoreUrl);

        // These two flags are set on every build, unlike the optional fields above.
        builder.setLimitAdTracking(params.isLimitAdTrackingEnabled());
        builder.setTablet(params.isTablet());
        // The accepted MIME types are the HTML, image and video lists from MediaFilePicker,
        // appended in that order.
        builder.addAllMimeTypes(MediaFilePicker.htmlMimeTypes);
        builder.addAllMimeTypes(MediaFilePicker.imageMimeTypes);
        builder.addAllMimeTypes(MediaFilePicker.videoMimeTypes);
        builder.addAllApiFrameworks(params.getApiFrameworks());
        // The native API and VAST versions are fixed constants and are not read from
        // configuration.
        builder.setNativeApiVersion("2.0");
        builder.setVastVersion("4.2");

        // Open Measurement is the only verification service requested. The extension type matches
        // the Extension type that VastXmlParser reads for VAST versions below 4.1.
        builder.addVerificationService(VerificationService.VerificationServiceOpenMeasurement);
        builder.setVerificationExtensionType("AdVerifications");

        return (Sessions$CreateNativeSessionRequest) builder.build();
    }

    @Override
    public Sessions$CreateNativeSessionRequest get() {
        return buildRequest();
    }
}
