/*
 * Opens the content of a tapped message row. Only file transfers and locations react, and only
 * when the message is own or its transfer completed. Locations go to a map app through a geo URI.
 * Voice messages toggle playback in the shared PlaybackController, and other files open in
 * whichever app handles their MIME type.
 */
package fi.dormeza.vowifi.application.messaging;

import static fi.dormeza.rcssdk.RcsMessage.MessageTransferState.RCS_FT_STATE_COMPLETED;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsMessage.MessageType;

import java.io.File;

final class MessageClickListener implements View.OnClickListener {
	final ChatAdapter adapter;
	final RcsMessage message;

	MessageClickListener(ChatAdapter adapter_, RcsMessage message_) {
		adapter = adapter_;
		message = message_;
	}

	@Override
	public void onClick(View v) {
		final MessageType type = message.getType();
		if (message.isFileTransfer() || type == MessageType.RCS_MESSAGE_TYPE_LOCATION) {
			if (message.isOwn() || message.getFileTransferState() == RCS_FT_STATE_COMPLETED) {
				if (type == MessageType.RCS_MESSAGE_TYPE_LOCATION) {
					// Launch GoogleMaps
					final Uri uriGEO = Uri.parse("geo:" + message.getLatitude() + "," + message.getLongitude() + "?q=" + Uri.encode(message.getLocationAddress()));
					final Intent intent = new Intent(Intent.ACTION_VIEW, uriGEO);
					intent.setPackage("com.google.android.apps.maps");
					if (intent.resolveActivity(adapter.context.getPackageManager()) != null) {
						adapter.context.startActivity(intent);
					}
				} else if (type == MessageType.RCS_MESSAGE_TYPE_VOICE) {
					final String filePath = message.getFileName();
					final PlaybackController controller = PlaybackController.getInstance(adapter.context);
					// A paused player of another voice message is released, so the tapped one is loaded.
					if (controller.player != null && !controller.isPlaying()
							&& !controller.dataSource.equals(filePath)) {
						controller.stop();
					}
					if (!controller.listeners.contains(adapter)) {
						controller.listeners.add(adapter);
					}
					// Tapping while anything plays pauses it, even another message's audio.
					// Tapping again then stops that paused player, because its source differs, and
					// loads this file.
					if (controller.isPlaying()) {
						controller.pause();
					} else if (controller.player == null
							|| !controller.player.isPlaying()) {
						if (controller.player == null) {
							controller.dataSource = filePath;
							final AudioManager audioMngr = (AudioManager) controller.context
									.getSystemService(Context.AUDIO_SERVICE);
							// The controller is also the audio focus listener; the file is
							// prepared only when focus is granted.
							final int res = audioMngr.requestAudioFocus(controller,
									AudioManager.STREAM_MUSIC,
									AudioManager.AUDIOFOCUS_GAIN);
							if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
								controller.prepare();
							}
						} else {
							// Resumes the paused player, which already holds this same file.
							controller.play();
						}
					}
				} else {
					final Uri uri = Uri.fromFile(new File(message.getFileName()));
					final String filePath = uri.getPath();
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					// The extension is the text after the last dot, lowercased, so "clip.MP4"
					// gives "mp4" for the platform's extension-to-MIME lookup.
					final String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
					final MimeTypeMap myMime = MimeTypeMap.getSingleton();
					final String mimeType = myMime.getMimeTypeFromExtension(extension.toLowerCase());
					intent.setDataAndType(uri, mimeType);
					if (intent.resolveActivity(adapter.context.getPackageManager()) != null) {
						adapter.context.startActivity(intent);
					}
				}
			}
		}
	}
}
