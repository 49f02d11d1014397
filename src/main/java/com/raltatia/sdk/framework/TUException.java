/*
 * Checked exception whose getException returns a message field kept alongside the one held by
 * Exception. A set of protected message constants, visible to subclasses and this package, holds
 * the texts passed to the string constructor. The no-argument constructor keeps the default text
 * instead.
 */
package com.raltatia.sdk.framework;

/**
 * Class representing an exception.
 */
public class TUException extends Exception {

    /**
     * Constants are static and final, so they are shared by every instance and cannot be
     * reassigned.
     */
    protected static final String initializationMessage =
            "Initialization Exception. Please initialize the SDK.";
    protected static final String missingApiKeyMessage =
            "Missing API key. Please initialize with a valid API key.";
    protected static final String invalidApiKeyMessage =
            "Your Tutela API Key is an invalid API key. Please initialize with a valid API key.";
    protected static final String missingApplicationReferenceMessage =
            "Missing application reference. Please initialize with application reference.";
    /**
     * Holds two %s placeholders, so String.format needs two arguments; with only one it throws
     * MissingFormatArgumentException.
     */
    protected static final String missingDeclarationMessage =
            "Missing %s declaration. Please add the '%s' to your app manifest.";
    /**
     * Holds one %s placeholder for the service name actually found.
     */
    protected static final String wrongServiceNameMessage =
            "The service name must be TutelaSDKService but instead it is %s.";
    protected static final String invalidServiceClassMessage =
            "The Service passed is NULL or is not extending TutelaSDKService.class.";
    protected static final String nullConfigMessage =
            "TutelaSDKConfig is null. Please add valid TutelaSDKConfig.";
    protected static final String alreadyInitializedMessage =
            "SDK has already been initialized. Please set the configuration before calling initialize methods.";
    protected static final String invalidContextMessage =
            "Context passed into SDK is missing or not an application context.";
    protected static final String valueOutOfRangeMessage =
            "Specified value is below minimum or above maximum threshold. See the Documentation for help.";
    protected static final String deviceNotRegisteredMessage =
            "This device is currently not registered. Please register the SDK using the API call provided to continue.";
    protected static final String deviceNotSupportedMessage =
            "This device is currently not supported.";
    protected static final String securityCheckFailedMessage =
            "Device has failed security check.";
    protected static final String certificateDecodeFailedMessage =
            "The Certificate provided failed during Base64 decode.";
    protected static final String certificateExpiredMessage =
            "The Certificate provided has already expired. Please check the validity of the provided certificate.";
    protected static final String certificateNotYetValidMessage =
            "The Certificate provided is not valid yet.";
    protected static final String certificateNotBase64Message =
            "The Certificate provided is not a valid Base64 encoded certificate.";

    /**
     * Package-visible and not final, so code in this package may overwrite it after construction.
     */
    String message = "Exception";

    /**
     * Calls the superclass no-argument constructor, so getMessage() returns null while
     * getException() still returns "Exception".
     */
    public TUException() {
    }

    public TUException(String message) {
        super(message);
        // Stores the text in this field as well as in the superclass, so getException() and
        // getMessage() return the same value.
        this.message = message;
    }

    /**
     * Reads the field rather than getMessage(), so the result is "Exception", not null, when no
     * message was given.
     */
    public String getException() {
        return message;
    }
}
