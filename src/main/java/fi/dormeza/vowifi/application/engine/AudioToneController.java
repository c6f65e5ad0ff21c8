/*
 * Drives the phone's audio around calls: ringing with vibration and a looping default ringtone,
 * the call waiting and beep tones, muting and restoring the ring stream, audio focus for the voice
 * call stream, and resetting the audio mode when a session ends. The mediaPlayer and vibrator
 * fields hold the ringing state; startRinging sets it up and releaseAudio tears it down.
 * releaseAudio runs at the start of ringing, from the ring stop task and from endAudioSession.
 * Audio focus requests run as a task on the handler and repeat until focus is granted or no longer
 * wanted.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.ToneGenerator;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.utils.DelayedTaskReceiver;

/**
 * 
 * Controller of engine audio.
 * 
 */
public final class AudioToneController implements OnAudioFocusChangeListener {
    Context context = null;
    /**
     * Created in the constructor with the no-argument Handler, so it is bound to the Looper of the
     * constructing thread, and focus retries run there.
     */
    private Handler handler = null;
    AudioManager audioManager = null;
    MediaPlayer mediaPlayer = null;
    Vibrator vibrator = null;
    ToneGenerator toneGenerator = null;
    private static ToneGenerator beepGenerator = null;

    /**
     * True while muteRingStream has muted the ring stream. Repeated mute or unmute calls then do
     * nothing, so savedRingMute is captured only once per mute.
     */
    private boolean muted = false;
    private int savedRingMute;
    /**
     * Armed with the ring stop task once the ringtone starts playing; unregistered and cleared in
     * releaseAudio.
     */
    DelayedTaskReceiver ringStopReceiver = new DelayedTaskReceiver();
    /**
     * focusRequested says focus is wanted; while focusLost is true, the retry task does nothing.
     */
    private boolean focusRequested = false;
    private boolean focusLost = false;
    /**
     * Keeps asking for audio focus every 50 ms until the request is granted, as long as
     * focus is still wanted and not marked lost; exceptions end the retry loop.
     */
    private Runnable focusRetryTask = new Runnable() {
        public final void run() {
            if (focusRequested && !focusLost) {
                try {
                    int focusResult = audioManager.requestAudioFocus(AudioToneController.this,
                            AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        handler.postDelayed(focusRetryTask, 50);
                    }
                } catch (Exception e) {}
            }
        }
    };

    /**
     * Plays a beep tone.
     *
     */
    public static void playBeep() {
        // Uses its own generator at volume 50 on the voice call stream, made once and kept for
        // later beeps, separate from the shared generator.
        if (beepGenerator == null) {
            beepGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
        }
        // Stopping first cuts off a beep that is still sounding, so each call starts a fresh one.
        beepGenerator.stopTone();
        beepGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
    }

    AudioToneController(Context context) {
        this.context = context;
        handler = new Handler();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    final void enableBluetoothSco() {
        try {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        } catch (Exception e) {}
    }

    /**
     * Volume keys act on the ring stream while a ringtone player exists and on the voice call
     * stream otherwise. direction is passed unchanged to adjustStreamVolume, and FLAG_SHOW_UI
     * shows the system volume panel.
     */
    final void adjustVolume(int direction) {
        int streamType = AudioManager.STREAM_VOICE_CALL;
        if (mediaPlayer != null) {
            streamType = AudioManager.STREAM_RING;
        }
        audioManager.adjustStreamVolume(streamType, direction, AudioManager.FLAG_SHOW_UI);
    }

    final void muteRingStream(boolean mute) {
        if (!muted && mute) {
            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                // On API 23+ savedRingMute holds the adjust direction to restore with: -100 is
                // ADJUST_MUTE and 100 is ADJUST_UNMUTE, keeping a ring stream that was already
                // muted muted.
                savedRingMute = (audioManager.isStreamMute(AudioManager.STREAM_RING)) ?
                        AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                        AudioManager.ADJUST_MUTE, 0);
            } else {
                // Before API 23 savedRingMute is 1 if the ring volume was already 0, so restoring
                // keeps it muted; 0 means unmute.
                savedRingMute =
                        (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) ? 1 : 0;
                audioManager.setStreamMute(AudioManager.STREAM_RING, true);
            }
            muted = true;
        } else if (muted && !mute) {
            // Restores only if the stream is still silent, judged by volume 0 before API 23 and by
            // isStreamMute from API 23, so a volume the user raised in the meantime is left as it
            // is.
            boolean unmute = (audioManager.getStreamVolume(
                    AudioManager.STREAM_RING) == 0);
            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                unmute = audioManager.isStreamMute(AudioManager.STREAM_RING);
            }
            if (unmute) {
                if (VERSION.SDK_INT >= VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                            savedRingMute, 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_RING,
                            savedRingMute != 0);
                }
            }
            muted = false;
        }
    }

    /**
     * Rings for an incoming call: vibrates unless the ringer is silent and, in normal ringer mode,
     * loops the default ringtone on the ring stream. With another call up only the call waiting
     * tone is played. The delayed task stops and releases the player.
     */
    final void startRinging(boolean waiting) {
        // Clears any previous player, vibration and pending stop task before starting again.
        releaseAudio();
        if (waiting) {
            getToneGenerator().startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
            return;
        }
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern is 0 ms off, 1000 ms on, 1000 ms off, repeated from index 0 until
            // releaseAudio cancels it. Vibration also runs in vibrate mode, where no ringtone is
            // played.
            vibrator.vibrate(new long[] {0, 1000, 1000}, 0);
        }
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            final Runnable completionTask = new Runnable() {
                @Override
                public final void run() {
                    releaseAudio();
                }
            };
            try {
                // Any failure while the player is being set up lands in the catch. There
                // releaseAudio drops the half-built player, resets the mode to normal and cancels
                // the vibration too.
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(context, Settings.System.DEFAULT_RINGTONE_URI);
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public final void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        ringStopReceiver.start(completionTask);
                    }
                });
                // Preparation runs in the background; playback and the stop timer start only in
                // onPrepared.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                releaseAudio();
            }
        }
    }

    final void releaseAudio() {
        // The finally blocks clear the fields and reset the mode even when stop, release or cancel
        // throws, so a failing player or vibrator is not kept.
        final MediaPlayer currentPlayer = mediaPlayer;
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.release();
            } catch (Exception exception) {
            } finally {
                mediaPlayer = null;
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
        Vibrator vibrator = this.vibrator;
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception exception) {
            } finally {
                this.vibrator = null;
            }
        }
        // Unregisters the stop receiver and removes its pending task, so the ring stop task cannot
        // fire after the audio has been released.
        if (ringStopReceiver.registered) {
            DelayedTaskReceiver receiver = ringStopReceiver;
            if (receiver.registered) {
                RcsApplication.getAppContext().unregisterReceiver(receiver);
                receiver.registered = false;
                receiver.handler.removeCallbacks(receiver.task);
                receiver.task = null;
                receiver.payload = null;
            }
        }
    }

    final void setFocusRequested(boolean focusRequested) {
        // Acts only on a change. Turning focus on clears focusLost and posts the retry task at
        // once. Turning it off abandons focus, which also makes any queued retry return without
        // asking again.
        if (focusRequested != this.focusRequested) {
            this.focusRequested = focusRequested;
            if (focusRequested) {
                focusLost = false;
                handler.post(focusRetryTask);
            } else {
                audioManager.abandonAudioFocus(this);
            }
        }
    }

    final void endAudioSession() {
        releaseAudio();
        getToneGenerator().stopTone();
        muteRingStream(false);
        // With a call still active, the mode stays in call and the routing settings are kept;
        // otherwise microphone mute, speakerphone and Bluetooth SCO are all switched off.
        if (CallEngine.isCallActive()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(false);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // Released last, after stopTone above; getToneGenerator builds a new generator at volume
        // 80 on next use.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    final ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        return toneGenerator;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN:
                focusLost = true;
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // On a loss, focus is requested again through the retry task if it is still wanted.
            case AudioManager.AUDIOFOCUS_LOSS:
                focusLost = false;
                if (focusRequested) {
                    handler.post(focusRetryTask);
                    return;
                }
                return;
            case AudioManager.AUDIOFOCUS_NONE:
                return;
            default:
                return;
        }
    }
}
