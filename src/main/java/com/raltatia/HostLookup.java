package com.raltatia;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

//Asynchronous host name lookup that resolves the IP address
//of the provided server address. The results are provided by
//the callback passed to lookup().
public final class HostLookup {

    /**
     * AsyncTask runs doInBackground on a worker thread, so both callbacks arrive off the main
     * thread.
     */
    public interface LookupCallback {
        //Hostname resolution callback interface.
        void onResult(
                String ipAddress,
                String hostName,
                String targetHost);

        void onFailure();
    }

    //Worker to look up an IP from a server address. It keeps a
    //weak reference to the callback object.
    public static final class LookupTask extends AsyncTask<String, Void, Void> {
        /**
         * If the callback is garbage collected before the task runs, no result or failure is
         * reported.
         */
        public WeakReference<LookupCallback> callbackRef;

        public LookupTask(LookupCallback aCallback) {
            this.callbackRef =  new WeakReference<>(aCallback);
        }

        @Override
        public Void doInBackground(String... params) {
            String serverAddress = params[0];

            // Read once; when present, the callback is strongly held until resolution finishes.
            LookupCallback callback = callbackRef.get();

            if (serverAddress == null) {
                if (callback != null) {
                    callback.onFailure();
                }
                return null;
            }

            //Resolve the hostname to an IP.
            try {
                // Only the host part is resolved; an address without a scheme throws
                // MalformedURLException and reports failure.
                String toResolve = new URL(serverAddress).getHost();
                InetAddress address = InetAddress.getByName(toResolve);
                String ipAddress = address.getHostAddress();
                String hostName = address.getCanonicalHostName();

                //Send the detected hostname and IP.
                if (callback != null) {
                    // targetHost receives the original address string, not the extracted host.
                    callback.onResult(ipAddress, hostName, serverAddress);
                }
            } catch (UnknownHostException | SecurityException | MalformedURLException ignore) {
                //Notify that the lookup failed.
                if (callback != null) {
                    callback.onFailure();
                }
            }

            return null;
        }
    }

    //Asynchronously perform IP address resolution. The provided
    //callback will be notified of the result.
    public final void lookup(@NonNull String serverAddress, @NonNull LookupCallback callback) {
        // The thread pool executor lets lookups run in parallel instead of queueing on the serial
        // executor.
        new LookupTask(callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverAddress);
    }
}
