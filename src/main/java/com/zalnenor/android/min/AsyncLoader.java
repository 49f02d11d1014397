/*
 * Runs a subclass's load() on an AsyncTask worker thread and hands the outcome to listeners on the
 * main thread. The task field wraps load as a SessionProvider. Listeners passed to execute travel
 * through doInBackground inside a LoadResult, along with a Result2 that holds either the loaded
 * value or the thrown error, and onPostExecute notifies each of them.
 */
package com.zalnenor.android.min;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Async data-loader. Handles lifecycle and callbacks.
 */
public abstract class AsyncLoader<T> {

    /**
     * Implement this method to load your data. This will be executed in a background thread.
     *
     * @return the loaded data.
     * @throws HttpException
     * @throws UnsupportedEncodingException
     */
    @WorkerThread
    public abstract T load() throws HttpException, UnsupportedEncodingException;

    /**
     * Created once per loader. An AsyncTask instance can be executed only once, so a second
     * execute on this same task throws.
     */
    @NonNull
    public final LoadTask<T> task = new LoadTask<>(this::load);

    public static class LoadTask<T> extends AsyncTask<Listener<Result2<T>>, Void, LoadResult<T>> {

        @NonNull
        public final SessionProvider<T> supplier;


        public LoadTask(@NonNull final SessionProvider<T> supplier) {
            this.supplier = supplier;
        }

        @SafeVarargs
        @Override
        public final LoadResult<T> doInBackground(final Listener<Result2<T>>... listeners) {
            // Listeners are not notified here because doInBackground runs off the main thread.
            // They are carried in the result to onPostExecute instead.
            final List<Listener<Result2<T>>> listenerList = Arrays.asList(listeners);
            LoadResult<T> loadResult;
            try {
                final T value = supplier.get();
                loadResult = new LoadResult<>(new Result2<>(value), listenerList);
            } catch (final Throwable err) {
                loadResult = new LoadResult<>(new Result2<T>(err), listenerList);
            }

            return loadResult;
        }

        @Override
        public void onPostExecute(final LoadResult<T> loadResult) {
            // Listeners are called in the order they were passed to execute, and each one gets the
            // same Result2 instance.
            for (final Listener<Result2<T>> listener : loadResult.listeners) {
                listener.onEvent(loadResult.result);
            }
        }
    }

    @SuppressWarnings("NullableProblems")
    public static class LoadResult<T> {
        @NonNull
        public final Collection<Listener<Result2<T>>> listeners;
        @NonNull
        public final Result2<T> result;

        public LoadResult(@NonNull final Result2<T> result, @NonNull final Collection<Listener<Result2<T>>> listeners) {
            this.listeners = listeners;
            this.result = result;
        }
    }

}
