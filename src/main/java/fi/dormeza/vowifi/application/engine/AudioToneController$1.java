package fi.dormeza.vowifi.application.engine;

/**
 * Task that releases the controller's audio resources when run.
 */
final class AudioToneController$1 implements Runnable {
    final AudioToneController audioToneController;

    AudioToneController$1(AudioToneController audioToneController) {
        this.audioToneController = audioToneController;
    }

    @Override
    public final void run() {
        this.audioToneController.releaseAudio();
    }
}
