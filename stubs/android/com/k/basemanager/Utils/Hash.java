// Stand-in for the K analytics SDK's Hash constants (an internal the first commit lacks): the Mac
// algorithm names Utils.hash_hmac signs with.
package com.k.basemanager.Utils;

public final class Hash {
    public static final String SHA1 = "HmacSHA1";
}
