// Stand-in for the zalnenor ad SDK's cached ad request, which the first commit lacks (only named as a type).
package com.zalnenor.android.min;

public class AdRequest2 {
}
