/* Stand-in for Play Billing's AccountIdentifiers (Play Billing needs the Play Store app, which
 * Robolectric lacks): the obfuscated account id a purchase flow was given. */
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) { this.obfuscatedAccountId = obfuscatedAccountId; }

    public String getObfuscatedAccountId() { return obfuscatedAccountId; }
}
