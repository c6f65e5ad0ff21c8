/*
 * Guesses a MIME type from a file name or URL. The extension comes from Android's MimeTypeMap or,
 * if that yields none, from the text after the last dot, and it is looked up in lowercase. The
 * result is null when no extension is found or the map knows none for it.
 */
package fi.dormeza.rcssdk.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class RcsMimeUtils {
	private static final String DLOG_TAG = "RcsMimeUtils";
	public static final String MIME_TEXT_VCARD = "text/directory";
	public static final String MIME_AUDIO_AMR = "audio/amr";
	public static final String MIME_AUDIO_MPEG = "audio/mpeg";

	public static final String MIME_IMAGE_JPEG = "image/jpeg";
	public static final String MIME_IMAGE_GIF = "image/gif";
	public static final String MIME_IMAGE_PNG = "image/png";
	public static final String MIME_IMAGE_TIFF = "image/tiff";

	public static final String MIME_VIDEO_3GPP = "video/3gpp";
	public static final String MIME_VIDEO_MP4 = "video/mp4";
	public static final String MIME_VIDEO_MOV = "video/quicktime";

	public static final String MIME_RCSLOCATION_LOC = "application/rcspushlocation+xml";

	public static String guessMimeType(String name) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        // Example: for a name ending in ".JPG" the fallback takes "JPG"; a name without a dot, or
        // one ending in a dot, leaves ext empty and returns null.
        if (ext.isEmpty()) {
            int dot = name.lastIndexOf(".");
            if (dot != -1) {
                ext = name.substring(dot + 1);
            }
        }

        String mime_type = null;

        if (!ext.isEmpty()) {
            // MimeTypeMap matches extensions in lowercase, which is why the extension is
            // lowercased first, by the root locale's rules whatever the device's language.
            mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    ext.toLowerCase(Locale.ROOT));
        }
        
        return mime_type;
    }
}
