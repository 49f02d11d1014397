// Stand-in for the zalnenor ad SDK's URL macro mode, which the first commit lacks (only named as a type).
package com.zalnenor.android.min;

public enum MacroMode {
    ENCODE
}
