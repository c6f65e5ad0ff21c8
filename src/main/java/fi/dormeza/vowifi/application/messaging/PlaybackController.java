package fi.dormeza.vowifi.application.messaging;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for controlling audio playback
 */
public final class PlaybackController implements
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Single shared controller; the first caller's context is kept for every later caller, so
     * later context arguments are ignored.
     */
    private static PlaybackController instance;

    /**
     * Returns an instance of this class
     * @param context the context in which this instance is needed
     * @return a PlaybackController instance with the specified context
     */
    public static PlaybackController getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackController(context);
        }

        return instance;
    }

    /**
     * Set to "" by stop(); prepare() hands whatever is here to MediaPlayer.setDataSource.
     */
    String dataSource;
    /**
     * Null whenever nothing is prepared; it is only assigned in onPrepared, so a player still
     * preparing is not yet reachable here.
     */
    MediaPlayer player;
    Context context;
    List<DataChangeNotifier> listeners = new ArrayList<>();

    private Handler handler = new Handler();
    // reads the playback position once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (player != null) {
                for (DataChangeNotifier listener : listeners) {
                    if (player != null) {
                        player.getCurrentPosition();
                    }
                    if (player != null) {
                        player.getDuration();
                    }
                }
            }
            // Reposts itself every second until removeCallbacks is called, so every path that ends
            // playback must remove it or it keeps running.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Used to indicate the current state of playback
     */
    public enum PlaybackState { Playing, Paused, Stopped }

    private PlaybackController(Context context) {
        this.context = context;
    }

    /*
       Main API of the controller class
     */

    public final void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                // Remove the progress callback before pausing so no update runs against a paused
                // player.
                handler.removeCallbacks(progressRunnable);
                player.pause();
                notifyStateChanged();
            }
        }
    }

    public final void removeListener(DataChangeNotifier listener) {
        // Loops because the list may hold the same listener more than once and remove drops only
        // one entry per call.
        while (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * Releases the player and abandons audio focus; listeners are then told the state is Stopped
     * because player is null.
     */
    public final void stop() {
        if (player != null) {
            handler.removeCallbacks(progressRunnable);
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            dataSource = "";
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
            notifyStateChanged();
        }
    }

    public final boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /*
    Media Player prepare & start methods
    ======================================================================================
     */

    final void prepare() {
        // With no player, prepare a new one asynchronously and start it in onPrepared; with an
        // existing player, just resume it.
        if (player == null) {
            // get new media player; it becomes the current player once prepared
            MediaPlayer mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(dataSource);

                // media player callbacks
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);

                // Returns at once; onPrepared or onError follows later on the callback thread.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // On a failed setDataSource the local player is released and the focus given back.
                mediaPlayer.release();
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
                reportError();
            }
        } else {
            play();
        }
    }

    final void play() {
        if (player != null) {
            if (!player.isPlaying()) {
                // start() comes before notifyStateChanged so listeners see isPlaying() true and
                // report Playing.
                player.start();

                // Restores full volume in case an earlier focus duck lowered it to 0.1.
                player.setVolume(1.0f, 1.0f);

                notifyStateChanged();

                // start seekbar update handler
                handler.post(progressRunnable);
            }
        }
    }

    /*
    ================================================
    OnAudioFocusChange
     */

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume media playback
                if (player != null && player.isPlaying()) {
                    player.setVolume(1.0F, 1.0F);
                } else {
                    // Resumes a paused player or, when none exists, prepares a new one from
                    // dataSource.
                    prepare();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // lost audio focus, stop
                stop();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // lost audio focus temporarily, pause playback
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lost audio focus temporarily, set volume to low
                if (player != null && player.isPlaying()) {
                    // Ducks to one tenth volume; play() or a later focus gain restores 1.0.
                    player.setVolume(0.1F, 0.1F);
                }
                break;
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // media player stopped playing -- playback finished
        handler.removeCallbacks(progressRunnable);
        // Only the current player goes through stop(); a different player finishing is just
        // stopped and released, and gives back the focus when no player is current (it failed in
        // preparation).
        if (mp == player) {
            stop();
        } else {
            if (mp.isPlaying()) {
                mp.stop();
            }

            mp.release();
            if (player == null) {
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
            }
        }
    }


    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Every branch reports the same error. Returning false makes MediaPlayer also call
        // onCompletion.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                reportError();
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                reportError();
                break;
            default:
                reportError();
                break;
        }

        return false;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // The prepared player becomes current only here, so player stays null while preparation is
        // pending; one prepared after another already became current (a repeated tap) is released.
        if (player != null) {
            mp.release();
            return;
        }
        player = mp;
        play();
    }


    // Helper methods
    private void notifyStateChanged() {
        for (DataChangeNotifier listener : new ArrayList<>(listeners)) {
            // Stopped when no player exists, otherwise Playing or Paused from isPlaying().
            PlaybackState state = PlaybackState.Stopped;
            if (player != null) {
                state = player.isPlaying() ? PlaybackState.Playing : PlaybackState.Paused;
            }

            listener.onVoicePlayerStateChanged(state);
        }
    }

    private void reportError() {
        for (DataChangeNotifier listener : listeners) {
        }
    }
}
