/* Stand-in for the AATKit ad SDK's VASTAdData (the ad SDK is not here, and no ad network is
 * reached): a loaded VAST video ad (never loaded here). */
package com.taltator.addapptr.ad;

public class VASTAdData {
}
