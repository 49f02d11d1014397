/*
 * Re-applies the understitial effect to the handler's own target on each scroll callback, so the
 * effect tracks the list as it moves.
 */
package com.quanorel.sdk;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler;

public class UnderstitialScrollListener extends RecyclerView.OnScrollListener {
    public final UnderstitialHandler handler;

    public UnderstitialScrollListener(UnderstitialHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // RecyclerView also calls this with dx and dy both 0 after a layout change, and the effect
        // is applied then too.
        handler.applyEffect(handler.effectTarget);
    }
}
