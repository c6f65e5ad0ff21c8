package fi.dormeza.vowifi.application.messaging;

/**
 * Told by PlaybackController each time voice playback starts, pauses or stops.
 */
public interface DataChangeNotifier {
	/**
	 * newState is the state playback has just entered.
	 */
	void onVoicePlayerStateChanged(PlaybackController.PlaybackState newState);
}
