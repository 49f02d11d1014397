// Stand-in for the Brilebex CMP SDK's LawfulBasis (the SDK is not here): the bases a purpose is asked for.
package cmp.sdk.core;

public enum LawfulBasis {
    CONSENT, LEG_INT
}
