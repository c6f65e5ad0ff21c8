package fi.dormeza.vowifi.application.engine;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

/**
 * Starts playback once the player is prepared and only then arms the delayed completion task, so
 * its timing starts from actual playback.
 */
final class AudioToneController$2 implements OnPreparedListener {
    final AudioToneController audioToneController;
    final Runnable completionTask;

    AudioToneController$2(AudioToneController audioToneController, Runnable completionTask) {
        this.audioToneController = audioToneController;
        this.completionTask = completionTask;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.audioToneController.focusReceiver.start(this.completionTask);
    }
}
