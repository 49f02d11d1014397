package com.zalnenor.android.min;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.ErrorReason;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Plays native video
 */
public class VideoPlayer extends VideoPlayerBase {
    /**
     * Created once in the constructor and never replaced; after release() this MediaPlayer cannot
     * be used again.
     */
    public final MediaPlayer mediaPlayer;
    @NonNull
    public final Listener<NativeSessionData> videoEventCallback;

    public VideoPlayer(@NonNull Context context, @NonNull AdResponse ad, @NonNull NativeAsset data,
                       @NonNull ValueProvider<String> userId, String deeplink,
                       @NonNull Listener<Boolean> render, @NonNull Runnable onPrepared, @NonNull Listener<PlaybackError> playbackError,
                       @NonNull Listener<NativeSessionData> videoEventCallback) {
        super(context, ad, data, userId, deeplink, render, onPrepared, playbackError);
        this.videoEventCallback = videoEventCallback;
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Completion is handed to completionRunnable on the dispatcher instead of being handled inside
     * the MediaPlayer callback.
     */
    private void handleCompletion(PlaybackDispatcher thread, MediaPlayer playbackListener) {
        // fire the completion callback on the given thread
        thread.post(completionRunnable);
    }

    /**
     * Method to safely bind the error listener.
     *
     * @param dispatcher The thread to run the listener on.
     */
    private void bindErrorListener(PlaybackDispatcher dispatcher, Runnable onPrepared) {
        // Runs on the dispatcher after preparation. The error listener is swapped before
        // onPrepared runs, so any error from then on goes to reportErrorEvent and the playback
        // error listener, not to the onError passed to startPlayback.
        Registry.getInstance();

        // assign the error listener to the media player
        mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> VideoPlayer.this.onError(dispatcher, mediaPlayer, what, extra));

        // let the listener know the player is prepared
        onPrepared.run();
    }

    /**
     * Listener to handle which is triggered when the media player is ready
     *
     * @param dispatcher The thread to run the listener on.
     * @param listener   The listener to inform when video is ready
     * @param mp         The media player instance
     */
    private void onPrepared(PlaybackDispatcher dispatcher, Runnable listener, MediaPlayer mp) {
        // Posting keeps the listener swap and the start callback on the dispatcher thread, in that
        // order.
        dispatcher.post(() -> bindErrorListener(dispatcher, listener));
    }

    /**
     * Listener to handle when the media player has received information
     *
     * @param mp    The media player instance
     * @param what  The action which caused the event
     * @param extra Additional context
     * @return Whether the listener should handle the event
     */
    private boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only the first-frame event is consumed, and renderListener gets false; other info codes
        // return false and stay unhandled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            renderListener.execute(false);

            return true;
        }
        return false;
    }

    /**
     * Listener to handle when the media player reports an error
     * <p>
     * This listener should only handle errors which can occur during playback
     *
     * @param dispatcher The thread to run the listener on.
     * @param mp         The media player instance
     * @param what       The action which caused the event
     * @param extra      Additional context
     * @return Whether the listener should handle the event
     */
    private boolean onError(PlaybackDispatcher dispatcher, MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call the
        // OnCompletionListener afterwards.
        dispatcher.post(() -> reportErrorEvent(what, extra));

        return true;
    }

    /**
     * Util method to send the playback error event on the given thread
     *
     * @param what  The error that occurred
     * @param extra Extra data about the error
     */
    private void reportErrorEvent(int what, int extra) {
        // send the event via callback
        playbackErrorListener.execute(new PlaybackErrorEvent(what, extra, Clock.now(), userId, ad.getTagResponse(),
                Optionals.mapOr(ad.placementData.getVerificationsByState().get(AdOwner.error), VideoPlayer::extractUrls, Collections.emptyList())));
    }

    /**
     * Listener to handle when the media player reports an error before playback has begun
     *
     * @param dispatcher The thread to run the listener on.
     * @param onError    The callback to use to dispatch errors
     * @param mp         The media player instance
     * @param what       The action which caused the event
     * @param extra      Additional context
     * @return Whether the listener should handle the event
     */
    private boolean onErrorWithCallback(PlaybackDispatcher dispatcher, Listener onError, MediaPlayer mp, int what, int extra) {
        // This is the error route before preparation; it also returns true so completion is not
        // signalled.
        dispatcher.post(() -> onPlaybackError(what, extra, onError));
        return true;
    }

    /**
     * Utility method to handle an error reported by the media player before playback has begun
     *
     * @param what  The error which occurred
     * @param extra Additional context
     */
    private void onPlaybackError(int what, int extra, Listener errorListener) {
        // One event instance is built and passed both to the sampled failure event and to
        // errorListener. Its urls come from the error verifications, or an empty list if there are
        // none.
        PlaybackErrorEvent event = new PlaybackErrorEvent(what, extra, Clock.now(), userId, ad.getTagResponse(),
                Optionals.mapOr(ad.placementData.getVerificationsByState().get(AdOwner.error), VideoPlayer::extractImpressionUrls, Collections.emptyList()));

        // only sampled reporting gets the failure event
        if (ad.getTagResponse().getReportingShouldSample()) {
            // Sent only when the tag response asks for sampled reporting; errorListener is called
            // either way.
            videoEventCallback.execute(new VastAssetFailureEvent(
                    Clock.now(),
                    userId,
                    ad.getTagResponse(),
                    asset,
                    event,
                    ErrorReason.ErrorReasonMediaPlaybackFailed
            ));
        }

        errorListener.execute(event);
    }

    /**
     * The raw list is cast without a check, so an element that isn't a SessionSource fails when
     * its url is mapped.
     */
    public static List extractErrorUrls(List raw) {
        return ChainedList.ofNullable((List<SessionSource>) raw).map(SessionSource::getUrl).items;
    }

    public static List extractImpressionUrls(List raw) {
        return ChainedList.ofNullable((List<SessionSource>) raw).map(SessionSource::getUrl).items;
    }

    @Override
    public int getCurrentPosition() {
        try {
            // MediaPlayer throws in some states, for example after release; 0 is reported instead.
            return mediaPlayer.getCurrentPosition();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void setSurface(@Nullable TextureHolder holder) {
        if (holder == null) {
            // A null holder detaches the current surface.
            mediaPlayer.setSurface(null);
        } else {
            // A new Surface is built for each holder, and the local wrapper is released right
            // after it is handed to the player.
            final Surface surface = new Surface(holder.surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();
        }
    }

    @Override
    public void startPlayback(@NonNull PlaybackDispatcher dispatcher, @NonNull Runnable onStarted, @NonNull Listener<PlaybackError> onError) {
        Registry.getInstance();

        // assign the preparation listener to the media player
        this.mediaPlayer.setOnPreparedListener(mediaPlayer -> onPrepared(dispatcher, onStarted, mediaPlayer));

        // errors before preparation finished go to the given error callback
        mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> onErrorWithCallback(dispatcher, onError, mediaPlayer, what, extra));

        // assign a listener to handle completion of playback
        mediaPlayer.setOnCompletionListener(mediaPlayer -> handleCompletion(dispatcher, mediaPlayer));

        // assign a listener to handle when the media is ready
        mediaPlayer.setOnInfoListener((mediaPlayer, what, extra) -> onInfo(mediaPlayer, what, extra));

        // Read before the try so the failure event in the catch can report the url.
        final String url = asset.getUri().toString();

        try {
            // media requests use the header overrides of the tag config
            Map<String, String> headers = ad.getTagResponse().getTag().getConfig().getHeaderOverridesMap();

            // only sampled reporting gets the request event
            if (ad.getTagResponse().getReportingShouldSample()) {
                videoEventCallback.execute(new VastRequestEvent(Clock.now(), userId, ad.getTagResponse(), headers, asset));
            }

            // The same header overrides go both to the sampled request event and to the data
            // source.
            setDataSource(url, headers);
            // Returns at once. Success arrives in onPrepared, and later failures reach the error
            // listener set above.
            mediaPlayer.prepareAsync();
        } catch (IOException | SecurityException | IllegalStateException exception) {
            // After a synchronous failure the player is released and cannot be started again. The
            // caller receives a PlaybackExceptionEvent with the url and the error verification
            // urls.
            release();
            onError.execute(new PlaybackExceptionEvent(exception, url, Clock.now(), userId, ad.getTagResponse(),
                    Optionals.mapOr(ad.placementData.getVerificationsByState().get(AdOwner.error), VideoPlayer::extractErrorUrls, Collections.emptyList())));
        }
    }

    @Override
    public void start() {
        // Unlike the getters, start and pause do not catch the IllegalStateException from a wrong
        // player state.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void reset() {
        try {
            // If stop throws, reset is skipped too, because both calls share one try block.
            mediaPlayer.stop();
            mediaPlayer.reset();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setupVideoView(ViewTarget holder) {
        // bring the texture view up to display the native ad
        holder.getTextureView().bringToFront();

        holder.setForceHideVolumeControl(false);
    }

    @Override
    public int getDuration() {
        try {
            // Returns 0 if the player throws; MediaPlayer itself returns -1 when no duration is
            // available.
            return mediaPlayer.getDuration();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void setVolume(AudioModeController.AudioState state) {
        // There are only two levels: full volume 1 when audible, otherwise muted at 0.
        final float volume = state.isAudible() ? 1 : 0;
        try {
            mediaPlayer.setVolume(volume, volume);
        } catch (IllegalStateException ignore) {
        }
    }

    @Override
    public void release() {
        // Failures of stop and reset are ignored so that release still runs; release has its own
        // guard.
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } catch (Exception ignored) {
        }

        try {
            mediaPlayer.release();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * @param uri     The media file uri
     * @param headers The HTTP headers to use for the media file request
     * @throws IOException If the data source cannot be set
     */
    public final void setDataSource(String uri, Map<String, String> headers) throws IOException {
        Objects.toString(headers);
        // Call MediaPlayer#setDataSource(String, Map) via reflection if available
        try {
            // The public setDataSource(String, Map) overload is looked up at runtime. Any failure,
            // including an exception thrown inside the invoked method, falls back to the Context
            // and Uri overload.
            final Method method = mediaPlayer.getClass().getMethod("setDataSource", String.class, Map.class);
            method.invoke(mediaPlayer, uri, headers);
        } catch (Exception e) {
            // if reflection fails, use the context based overload
            mediaPlayer.setDataSource(context, Uri.parse(uri), headers);
        }
    }

    public static List extractUrls(List raw) {
        return ChainedList.ofNullable((List<SessionSource>) raw).map(SessionSource::getUrl).items;
    }
}
