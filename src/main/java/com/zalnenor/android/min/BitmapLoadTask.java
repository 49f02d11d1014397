/*
 * Downloads an image with an HTTP GET on a background thread, decodes it into a Bitmap, and then
 * reports either the bitmap or an exception to one of two listeners. doInBackground records any
 * failure in decodeError. onPostExecute, which AsyncTask runs on the main thread afterwards, reads
 * that field to choose which listener to call.
 */
package com.zalnenor.android.min;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.util.Map;

public class BitmapLoadTask extends AsyncTask<URI,Object,Bitmap> {
    public Exception decodeError;
    public final Listener<Bitmap> onSuccess;
    public final Listener<Exception> onError;
    public final Map<String,String> headers;

    public BitmapLoadTask(@NonNull Listener<Bitmap> onS, @NonNull Listener<Exception> onE, @Nullable Map<String,String> headers) {
        onSuccess = onS;
        onError = onE;
        this.headers = headers;
    }

    @Override
    public Bitmap doInBackground(URI... uris) {
        // Only the first URI is fetched, and any further arguments are ignored.
        MiddlewareHttpClient client = MiddlewareHttpClient.create(HttpMethod.GET, uris[0], headers);
        Bitmap imageData = null;
        try {
            byte[] data = client.execute(null).body;
            imageData = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            decodeError = e;
        }
        return imageData;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            // BitmapFactory returns null without throwing for bytes it cannot decode, so a generic
            // exception is created here for that case.
            if (decodeError == null) {
                decodeError = new Exception("could not decode bitmap");
            }
            onError.accept(decodeError);
        } else {
            onSuccess.accept(bitmap);
        }
    }
}
