/*
 * Fetches the Open Measurement JavaScript from a URI on a background task, combines the text with
 * a Partner into a PartnerConfig, and keeps the latest outcome in loadResult. After a successful
 * load, uriHash holds the hash of that URI. OmidSessionManager compares this hash to decide
 * whether the cached result can be reused.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iab.omid.library.feedad.adsession.Partner;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collections;

public class OmidJsLoader {
    @Nullable public Result<PartnerConfig> loadResult = null;
    public int uriHash = 0;

    public static class OmidJsFetchTask extends BackgroundTask {
        @NonNull public final URI uri;
        public OmidJsFetchTask(@NonNull URI uri) {
            this.uri = uri;
        }
        @Override
        public Object fetchInBackground() throws HttpException, UnsupportedEncodingException {
            MiddlewareHttpClient client = new MiddlewareHttpClient(HttpMethod.GET,uri, Collections.singletonList(new DefaultMiddleware()));
            HttpResponse response = client.execute(null);
            // Any status other than 200, including other 2xx codes, makes the fetch fail with an
            // exception.
            if (response.statusCode != 200) {
                throw new IllegalStateException("OMID JS response code "+ response.statusCode);
            }
            return new String(response.body, "utf-8");
        }
    }

    private void onLoaded(URI uri, Partner partner, @NonNull Listener<Result<PartnerConfig>> onPartnerLoaded, Result<String> res) {
        if (res.value != null) {
            loadResult = new Result<>(new PartnerConfig(res.value,partner));
            // uriHash is updated only on success, so after a failure it still holds the hash of
            // the last successful URI while loadResult holds the error.
            uriHash = uri.hashCode();
        } else if (res.error != null) {
            loadResult = new Result<>(res.error);
        } else {
            loadResult = new Result<>(new IllegalStateException("OMID SDK AsyncResult content is null"));
        }

        onPartnerLoaded.accept(loadResult);
    }

    public final void load(@NonNull Partner partner, @NonNull URI uri, @NonNull Listener<Result<PartnerConfig>> onPartnerNotHandled) {
        // The fetch result is routed through onLoaded, which updates the cache before forwarding
        // the same Result to the caller's listener.
        new OmidJsFetchTask(uri).task.execute(new Listener[]{
                (Listener<Result<String>>) res -> onLoaded(uri,partner,onPartnerNotHandled,res)});
    }
}
