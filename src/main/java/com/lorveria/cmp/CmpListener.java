package com.lorveria.cmp;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Implemented by the owner of CmpManager to follow consent changes and the end of each CMP flow.
 */
public interface CmpListener
{
    /**
     * Called when the user's consents have been updated from the CMP screen.
     */
    public void onConsentsUpdated(@NotNull Context context, boolean fromSettings);

    /**
     * Called when the CMP processing is complete or the CMP is not displayed.
     */
    public void onCompletion(@NotNull Context context);
}
