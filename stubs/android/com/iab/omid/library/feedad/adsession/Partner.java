// Stand-in for the IAB Open Measurement SDK's integration partner (as bundled with the zalnenor ad
// SDK), which can't be had here (only named as a type).
package com.iab.omid.library.feedad.adsession;

public final class Partner {
}
