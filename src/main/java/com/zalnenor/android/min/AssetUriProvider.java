/*
 * Text provider labelled "ASSETURI" whose optional text is the asset URI; a null URI becomes the
 * string "null".
 */
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

import java.net.URI;

public class AssetUriProvider extends TextValueProvider {

    public AssetUriProvider(@Nullable final URI assetUri) {
        super("ASSETURI", String.valueOf(assetUri));
    }
}
