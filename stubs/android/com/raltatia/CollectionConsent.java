// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the collection
// consent flag.
package com.raltatia;

public final class CollectionConsent {
    public static volatile boolean collectionConsentGiven;
}
