/*
 * Keeps one shared MediaPlayer and the playback state around it: duration, buffered position, the
 * URL being played, a display title, and flags for ready, play requested and finished. initSong
 * either prepares a new stream asynchronously or resumes the current one. For a new stream it
 * resets the player, attaches error and prepared listeners, then calls prepareAsync. The prepared
 * callback starts playback and only then records the URL, so a stream counts as current once it is
 * ready. resetMediaPlayer swaps in a fresh player and restores every field to its constructor
 * value. A Handler runs callers' runnables, and each post cancels the previously posted one first.
 */
package com.ixvibex.mynuxeacademy.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ixvibex.mynuxeacademy.R;

/**
 * MediaPlayerManager
 * <p/>
 * Singleton MediaPlayer tool
 */
public final class MediaPlayerManager {

    /**
     * Created lazily on the first getInstance call; later calls return the same object.
     */
    private static MediaPlayerManager mInstance = null;

    /**
     * Singleton getInstance
     *
     * @return MediaPlayerManager
     */
    public static MediaPlayerManager getInstance() {

        if (mInstance == null) {
            mInstance = new MediaPlayerManager();
        }

        return mInstance;
    }

    /**
     * Replaced by resetMediaPlayer, so a reference taken from getMediaPlayer refers to a released
     * player after any reset.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Stream duration in milliseconds, set in onPrepared; 0 until a stream is prepared.
     */
    private int finalTime;
    /**
     * Buffered position in milliseconds, not a percentage; see onBufferingUpdate.
     */
    private int bufferingLevel;
    /**
     * Set only in onPrepared, and cleared to empty on reset, so while a stream is still preparing
     * it differs from that stream's URL.
     */
    private String currentUrlPlaying;
    private String title;
    private boolean mediaIsReady;
    /**
     * True after initSong or start, false after pause or reset.
     */
    private boolean playAsking;
    /**
     * Set by the completion listener; cleared by reset or setCompleted.
     */
    private boolean completed;
    private Handler audioHandler;
    /**
     * The runnable last posted, kept so the next post or removeAudioHandler can cancel it.
     */
    private Runnable currentRunnable;

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Gets media player final time
     *
     * @return int
     */
    public int getFinalTime() {
        return finalTime;
    }

    /**
     * Gets media player buffering level
     *
     * @return int
     */
    public int getBufferingLevel() {
        return bufferingLevel;
    }

    /**
     * Gets media player media title
     *
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets media player media title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Checks if media player is ready for playing
     *
     * @return boolean
     */
    public boolean getMediaIsReady() {
        return mediaIsReady;
    }

    /**
     * Checks if playing was asked (for cached streams)
     *
     * @return boolean
     */
    public boolean getPlayAsking() {
        return playAsking;
    }

    /**
     * Sets player asking state (for cached streams)
     */
    public void setPlayAsking(boolean playAsking) {
        this.playAsking = playAsking;
    }

    /**
     * Checks if audio is complete playing
     *
     * @return boolean
     */
    public boolean getCompleted() {
        return this.completed;
    }

    /**
     * Sets player completed state
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * MediaPlayerManager constructor
     */
    private MediaPlayerManager() {
        mediaPlayer = new MediaPlayer();
        finalTime = 0;
        bufferingLevel = 0;
        currentUrlPlaying = "";
        title = "- - - -";
        mediaIsReady = false;
        playAsking = false;
        completed = false;
        // Handler() binds to the Looper of the thread running this constructor (and later
        // resetMediaPlayer), so that thread needs a Looper.
        audioHandler = new Handler();
    }

    /**
     * Initialize current song asset given a String URL and a name for using asynchronous playing
     */
    public void initSong(final Context context, final String url, String title) {
        // url must not be null, since compareTo is called on it outside the try. A second call
        // with the same URL before preparation finishes still takes this branch and restarts
        // preparation.
        if (currentUrlPlaying.compareTo(url) != 0) {
            try {
                // Gives a fresh idle player to set the data source on; it also overwrites the
                // title, which is why the title is assigned afterwards.
                resetMediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(context, Uri.parse(url));
                this.title = title;
                // Every path through both switches resets the player before the toast. Returning
                // true marks the error as handled, so MediaPlayer does not go on to call the
                // completion listener.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        switch (what) {

                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                Log.e("Error", "unknown media playback error");
                                resetMediaPlayer();
                                break;
                            // After logging, this case falls through into default, so the player
                            // is reset a second time.
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                Log.e("Error", "server connection died");
                                resetMediaPlayer();
                                // falls through
                            default:
                                resetMediaPlayer();
                                break;
                        }

                        // The extra code carries the lower-level cause and is checked
                        // independently of what.
                        switch (extra) {

                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                Log.e("Error", "media timeout error");
                                resetMediaPlayer();
                                break;
                            case MediaPlayer.MEDIA_ERROR_IO:
                                Log.e("Error", "IO media error");
                                resetMediaPlayer();
                                break;
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                Log.e("Error", "media error, malformed");
                                resetMediaPlayer();
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                Log.e("Error", "unsupported media content");
                                resetMediaPlayer();
                                break;
                            default:
                                resetMediaPlayer();
                                break;
                        }

                        Toast.makeText(context, R.string.media_error, Toast.LENGTH_SHORT).show();

                        return true;
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {

                        // Attached only once the player is prepared, so buffering and completion
                        // updates refer to a stream with a known duration.
                        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                // Converts the percentage to a time: a 200000 ms track at 25
                                // percent gives 200000 * 0.25 = 50000 ms.
                                bufferingLevel = (int) (mp.getDuration() * (percent / 100.0));
                            }
                        });

                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                completed = true;
                            }
                        });

                        // The duration is stored before start, and mediaIsReady and the URL after
                        // it. A same-URL call to initSong therefore only restarts a player that
                        // has already started.
                        finalTime = mp.getDuration();
                        mp.start();
                        mediaIsReady = true;
                        currentUrlPlaying = url;
                    }
                });
                // Returns at once; onPrepared runs later. playAsking is set now so callers see the
                // request while preparation is pending.
                mediaPlayer.prepareAsync();
                playAsking = true;
            } catch (Exception e) {
                resetMediaPlayer();
                e.printStackTrace();
            }
        } else {
            // Same stream: record the request and resume if prepared. Otherwise the pending
            // onPrepared will start it.
            playAsking = true;
            if (mediaIsReady) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Reset media player to its initial state with a fresh MediaPlayer
     */
    public void resetMediaPlayer() {
        // stop is only issued once prepared, since MediaPlayer does not accept stop from its idle
        // state.
        if (mediaIsReady) {
            mediaPlayer.stop();
        }
        // release frees the native resources; the released instance cannot be reused, hence the
        // new one.
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        finalTime = 0;
        bufferingLevel = 0;
        currentUrlPlaying = "";
        title = "- - - -";
        mediaIsReady = false;
        playAsking = false;
        completed = false;
        audioHandler = new Handler();
    }

    /**
     * Seek at the given time in the player
     */
    public void seekTo(int time) {
        mediaPlayer.seekTo(time);
    }

    /**
     * Start player
     */
    public void start() {
        mediaPlayer.start();
        playAsking = true;
    }

    /**
     * Pause player
     */
    public void pause() {
        mediaPlayer.pause();
        playAsking = false;
    }

    /**
     * Get current player position
     *
     * @return int
     */
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Post a new handler runnable while removing the previous one
     */
    public void postAudioHandler(Runnable runnable) {
        // Cancelling first means a runnable that reposts itself through this method is scheduled
        // at most once.
        if (currentRunnable != null) {
            audioHandler.removeCallbacks(currentRunnable);
        }
        audioHandler.post(runnable);
        currentRunnable = runnable;
    }

    /**
     * Post a new handler delayed runnable while removing the previous one
     */
    public void postDelayedAudioHandler(Runnable runnable, int time) {
        // Same replacement rule as postAudioHandler, with the new runnable run after time
        // milliseconds.
        if (currentRunnable != null) {
            audioHandler.removeCallbacks(currentRunnable);
        }
        audioHandler.postDelayed(runnable, time);
        currentRunnable = runnable;
    }

    /**
     * Remove audio handler from main loop
     */
    public void removeAudioHandler() {
        // currentRunnable is not cleared, so a later post will simply try to remove it again.
        if (currentRunnable != null) {
            audioHandler.removeCallbacks(currentRunnable);
        }
    }
}
