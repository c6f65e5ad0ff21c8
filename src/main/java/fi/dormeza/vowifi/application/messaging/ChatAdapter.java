/*
 * Binds the messages of one RCS conversation to chat rows in a RecyclerView. The dataset created
 * from the conversation supplies the items and the section headers, and its change callbacks
 * become item notifications. Rows are recycled, so each bind first hides every optional subview on
 * the chosen side, and then a per-type helper shows only what that message needs. Image transfers
 * are decoded off the main thread into a shared LRU cache keyed by file path. The picture view's
 * tag stops a late decode from landing on a reused row. Long-click, click and context-menu
 * handling share state through longPressPosition.
 */
package fi.dormeza.vowifi.application.messaging;

import static fi.dormeza.rcssdk.RcsMessage.MessageTransferState.RCS_FT_STATE_COMPLETED;
import static fi.dormeza.rcssdk.RcsMessage.MessageTransferState.RCS_FT_STATE_FAILED;
import static fi.dormeza.rcssdk.RcsMessage.MessageTransferState.RCS_FT_STATE_IN_PROGRESS;
import static fi.dormeza.rcssdk.RcsMessage.MessageTransferState.RCS_FT_STATE_NEED_ACCEPTANCE;
import static fi.dormeza.rcssdk.RcsMessage.MessageTransferState.RCS_FT_STATE_REJECTED;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsConversationDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsMessage.ChatEventType;
import fi.dormeza.rcssdk.RcsMessage.MessageFileType;
import fi.dormeza.rcssdk.RcsMessage.MessageSendingState;
import fi.dormeza.rcssdk.RcsMessage.MessageTransferState;
import fi.dormeza.rcssdk.RcsMessage.MessageType;
import fi.dormeza.vowifi.application.utils.ContactInfo;

import ir.mci.vowifi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as the dataset's listener, so add, remove and update events from the conversation reach
 * RecyclerView as notifications at the same positions.
 */
final class ChatAdapter extends RecyclerView.Adapter implements
		RcsConversationDataset.IRcsConversationDataset, DataChangeNotifier {
	Context context;
	/**
	 * Decoded image previews keyed by file path and sized in KiB, as sizeOf defines.
	 * bindFileMessage reads them on the main thread, and LoadImageTask writes them from its
	 * background decode.
	 */
	LruCache<String, Bitmap> bitmapCache;
	/**
	 * Six shared placeholder bitmaps, built on the first onBindViewHolder call. getPlaceholderIcon
	 * indexes this array directly, so it must not run before that first bind.
	 */
	private Bitmap[] placeholderIcons = null;

	private final RcsConversation conversation;
	/**
	 * Read once in the constructor. It decides whether sender labels are shown, whether own status
	 * icons are hidden, and whether own failed file transfers get a failure marker.
	 */
	private boolean isGroupChat = false;

	// All group chat members including me
	private ArrayList<ContactInfo> participants = null;
	/**
	 * Compared against participants when deciding whether the context menu offers forwarding.
	 */
	ContactInfo selfContact = null;
	// The one-to-one chat's contact, set by ChatActivity; null for group chats and unknown
	// conversations.
	ContactInfo contact = null;

	/**
	 * Created in the constructor with this adapter registered as its listener; every position the
	 * adapter uses is a dataset position.
	 */
	RcsConversationDataset dataset = null;

	public ChatAdapter(Context context, RcsConversation conversation) {
		this.context = context;

		// Heap limit in KiB. For example, a 256 MiB limit gives 262144, and a quarter of that
		// gives a 65536 KiB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use a 25% of available memory for the bitmap cache.
		final int cacheSize = maxMemory / 4;

		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			// Uses the same unit as cacheSize. A 400 by 300 bitmap at 4 bytes per pixel holds
			// 480000 bytes and counts as 468.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};

		this.conversation = conversation;
		dataset = this.conversation.createDataset();
		dataset.addListener(this);

		isGroupChat = this.conversation.isGroupChat();

		// Item ids are the messages' database ids (see getItemId), so each message needs a
		// distinct dbId for RecyclerView to track rows across inserts and changes.
		setHasStableIds(true);
	}

	/**
	 * Picks a placeholder by message type, and for file transfers by file type. Other types and
	 * unknown file types get null, which clears the image view. The indexes match the array built
	 * in onBindViewHolder.
	 */
	private Bitmap getPlaceholderIcon(RcsMessage message) {
		MessageType type = message.getType();
		switch (type) {
		case RCS_MESSAGE_TYPE_FILE:
			MessageFileType fileType = message.getFileType();
			switch (fileType) {
			case RCS_MESSAGE_FILE_TYPE_IMAGE:
				return placeholderIcons[1];
			case RCS_MESSAGE_FILE_TYPE_VIDEO:
				return placeholderIcons[2];
			case RCS_MESSAGE_FILE_TYPE_AUDIO:
				return placeholderIcons[3];
			case RCS_MESSAGE_FILE_TYPE_GENERIC:
				return placeholderIcons[0];
			default:
				return null;
			}
		case RCS_MESSAGE_TYPE_LOCATION:
			return placeholderIcons[5];
		case RCS_MESSAGE_TYPE_IMAGE_SHARE:
			return placeholderIcons[1];
		case RCS_MESSAGE_TYPE_VOICE:
			return placeholderIcons[4];
		default:
			return null;
		}
	}

	/**
	 * Decodes an image file downscaled so its width lands near maxSize. A bounds-only pass reads
	 * the width, and the sample size is the integer ratio. For width 1000 and maxSize 400 the
	 * scale is 2, so the result is about 500 pixels wide. A width at or below maxSize, or a
	 * maxSize of 0 or less, decodes at full size. Height is not considered.
	 */
	public static Bitmap decodeSampledBitmap(String path, int maxSize) {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int width = opt.outWidth;
		int scale = 1;
		if (width > maxSize && maxSize > 0) {
			scale = width / maxSize;
		}
		opt.inSampleSize = scale;
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * Formats seconds as minutes and seconds, adding hours only when present. 3725 gives
	 * "1:02:05", 125 gives "02:05", and negative input counts as 0, giving "00:00".
	 */
	private static String formatDuration(long durationSec_) {
		long durationSec = durationSec_;
		if (durationSec < 0) {
			durationSec = 0;
		}
		final int hours;
		final int minutes;
		final int seconds;

		hours = (int) (durationSec / 3600);
		minutes = (int) ((durationSec % 3600) / 60);
		seconds = (int) (durationSec % 60);
		if (hours > 0) {
			return String.format(
					Locale.getDefault(), "%d:%02d:%02d", hours, minutes,
					seconds);
		} else {
			return String.format(
					Locale.getDefault(), "%02d:%02d", minutes, seconds);
		}
	}

	/**
	 * Set file transfer data to a message view
	 */
	private void bindFileMessage(final RcsMessage message, View view) {
		// Uses the outgoing or incoming subviews depending on isOwn. It only ever makes subviews
		// visible, so it relies on onBindViewHolder having hidden the preview, picture, progress
		// bar, accept button and status marker first.
		final View txt = view.findViewById(message.isOwn()
				? R.id.chat_message_outgoing_text_view
				: R.id.chat_message_incoming_text_view);
		final ImageView typeIcon = (ImageView) view
				.findViewById(message.isOwn()
						? R.id.chat_message_outgoing_ft_preview_image
						: R.id.chat_message_incoming_ft_preview_image);
		final ImageView pictureView = (ImageView) view
				.findViewById(message.isOwn()
						? R.id.chat_message_outgoing_ft_image
						: R.id.chat_message_incoming_ft_image);
		// The accept button exists only on the incoming side; below it is used only for incoming
		// messages that await acceptance.
		final Button button = (Button) view
				.findViewById(R.id.chat_message_incoming_file_accept_button);
		final ProgressBar bar = (ProgressBar) view
				.findViewById(message.isOwn()
						? R.id.chat_message_outgoing_ft_progress_bar
						: R.id.chat_message_incoming_ft_progress_bar);

		// Images use pictureView for the full picture and typeIcon for a small type icon. Both get
		// the placeholder so that a recycled row never shows a stale bitmap while loading.
		txt.setVisibility(View.GONE);
		// This only chooses which image view is visible; both views are filled with the
		// placeholder next.
		switch (message.getFileType()) {
		case RCS_MESSAGE_FILE_TYPE_IMAGE:
			pictureView.setVisibility(View.VISIBLE);
			break;
		default:
			typeIcon.setVisibility(View.VISIBLE);
			break;
		}

		typeIcon.setImageBitmap(getPlaceholderIcon(message));
		pictureView.setImageBitmap(getPlaceholderIcon(message));
		// The path marks the picture the row shows now; a decode for another path is not applied.
		pictureView.setTag(message.getFileName());

		// show transfer progress or accept button
		final MessageTransferState transferState = message.getFileTransferState();
		// Own images and received images that finished downloading show the picture. A cached
		// bitmap is applied at once; otherwise a background decode capped at 400 pixels wide
		// starts, for the path just stored in the tag.
		if (message.getFileType() == MessageFileType.RCS_MESSAGE_FILE_TYPE_IMAGE
				&& (message.isOwn() || transferState == RCS_FT_STATE_COMPLETED)) //
		{
			final Bitmap bmp = getCachedBitmap(message.getFileName());
			if (bmp != null) {
				pictureView.setImageBitmap(bmp);
			} else {
				final LoadImageTask task = new LoadImageTask(pictureView, (String) pictureView.getTag());
				task.execute(400);
			}
		} else if ((message.getFileType() != MessageFileType.RCS_MESSAGE_FILE_TYPE_IMAGE)
				|| (message.isOwn() == false && transferState != RCS_FT_STATE_COMPLETED
				&& message.getFileType() == MessageFileType.RCS_MESSAGE_FILE_TYPE_IMAGE)) {
			// Reached for every non-image file and for received images still pending. The label
			// falls back to the message body when the type has no fixed text, as for generic
			// files.
			final MessageFileType type = message.getFileType();
			int resId = 0;
			switch (type) {
			case RCS_MESSAGE_FILE_TYPE_IMAGE:
				resId = R.string.msg_message_file_type_picture;
				break;
			case RCS_MESSAGE_FILE_TYPE_AUDIO:
				resId = R.string.msg_message_file_type_audio_clip;
				break;
			case RCS_MESSAGE_FILE_TYPE_VIDEO:
				resId = R.string.msg_message_file_type_video_clip;
				break;
			}
			if (resId == 0) {
				((TextView) txt).setText(message.getBody());
			} else {
				((TextView) txt).setText(resId);
			}
			txt.setVisibility(View.VISIBLE);
		}

		if (message.isOwn() == false
				&& transferState == RCS_FT_STATE_NEED_ACCEPTANCE) {
			// The size is truncated to whole KiB before formatting. 500 bytes gives 0 and the
			// plain download label. 200000 bytes gives 195, shown as "195.00". 1572864 bytes gives
			// 1536, shown in megabytes as "1.50".
			final long sizeKiB = message.ft.getSize() / 1024;
			if (sizeKiB <= 0) {
				button.setText(context.getResources().getString(R.string.msg_message_download));
			} else if (sizeKiB < 1024) {
				button.setText((context.getResources().getString(
						R.string.msg_message_download_kb,
						String.format("%.2f", (double) sizeKiB))));
			} else {
				button.setText(context.getResources().getString(
						R.string.msg_message_download_mb,
						String.format("%.2f", sizeKiB / 1024.0)));
			}

			button.setVisibility(View.VISIBLE);
			// Tapping accepts the pending transfer through the message's ft object; the row itself
			// is not changed here.
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					message.ft.accept();
				}
			});
		}

		// Progress is read only at bind time, so the bar moves when the row is bound again, for
		// example after onMessageUpdated.
		if (transferState == RCS_FT_STATE_IN_PROGRESS) {
			bar.setVisibility(View.VISIBLE);
			bar.setProgress(message.ft.getProgress());
		}

		// Marks a rejected, failed or cancelled transfer on received messages, and on own messages
		// only in group chats; the marker always uses the incoming-side status view.
		if ((message.isOwn() == false || (message.isOwn() && isGroupChat))
				&& (transferState == RCS_FT_STATE_REJECTED
						|| transferState == MessageTransferState.RCS_FT_STATE_FAILED
				|| transferState == MessageTransferState.RCS_FT_STATE_CANCELLED)) {
			final View status = view
					.findViewById(R.id.chat_message_incoming_status_image_view);
			status.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Decodes one picture off the main thread. It holds the view only weakly and compares the
	 * view's tag with its path before applying the result.
	 */
	class LoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		private final WeakReference<String> pathRef;
		private int maxDimension = 0;

		public LoadImageTask(ImageView imageView, String path) {
			imageViewRef = new WeakReference<ImageView>(imageView);
			pathRef = new WeakReference<String>(path);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			// The maximum width passed to execute, which is 400 when started from bindFileMessage.
			this.maxDimension = params[0];
			final String path = pathRef.get();
			Bitmap bmp = null;
			if (path != null) {
				bmp = decodeSampledBitmap(path, maxDimension);
				// add to cache
				if (getCachedBitmap(path) == null && path != null
						&& bmp != null) {
					bitmapCache.put(path, bmp);
				}
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap means the path was gone or decoding failed, so the placeholder stays.
			if (bitmap != null) {
				final ImageView imageView = imageViewRef.get();
				// A row bound to another message meanwhile keeps that message's picture.
				if (imageView != null && imageView.getTag().equals(pathRef.get())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Maps a name from a message to the "phonetic name organization" of a participant whose
	 * display name matches exactly; if several match, the last one wins. With participants null
	 * the input comes back untouched. Otherwise the result is trimmed, so "Anna" with an empty
	 * organization yields "Anna" without a trailing space.
	 */
	private String resolveDisplayName(String nameOrNumber) {
		String name = nameOrNumber;
		if (participants != null) {
			for (ContactInfo contact : participants) {
				if (contact.getDisplayName().equals(nameOrNumber)) {
					name = contact.getPhoneticName() + " "
							+ contact.getOrganization();
				}
			}
			name = name.trim();
		}

		return name;
	}

	/**
	 * Set location data to a message view
	 */
	private void bindLocationMessage(final RcsMessage message, View view) {
		final View txt = view.findViewById(message.isOwn() ? R.id.chat_message_outgoing_text_view
				: R.id.chat_message_incoming_text_view);
		final ImageView typeIcon = (ImageView) view.findViewById(message.isOwn() ? R.id.chat_message_outgoing_ft_preview_image
				: R.id.chat_message_incoming_ft_preview_image);

		typeIcon.setImageBitmap(getPlaceholderIcon(message));
		typeIcon.setVisibility(View.VISIBLE);

		String loc = message.getLocationAddress();
		// The address is shown only for own locations, or received ones whose transfer completed.
		// Otherwise, or when the address is empty, a generic location label replaces it.
		if (loc.isEmpty()
				|| (message.isOwn() == false && message
						.getFileTransferState() != RCS_FT_STATE_COMPLETED)) {
			loc = context.getResources().getString(
					R.string.msg_message_location);
		}
		((TextView) txt).setText(loc);
		txt.setVisibility(View.VISIBLE);
	}

	/**
	 * Voice messages always show a fixed label and the voice icon; playback is started from
	 * MessageClickListener, not here.
	 */
	private void bindVoiceMessage(final RcsMessage message, View view) {
		final View txt = view.findViewById(message.isOwn() ? R.id.chat_message_outgoing_text_view
				: R.id.chat_message_incoming_text_view);
		final ImageView typeIcon = (ImageView) view
				.findViewById(message.isOwn() ? R.id.chat_message_outgoing_ft_preview_image
						: R.id.chat_message_incoming_ft_preview_image);

		typeIcon.setImageBitmap(getPlaceholderIcon(message));
		typeIcon.setVisibility(View.VISIBLE);

		final String voice = context.getResources()
				.getString(R.string.msg_message_file_type_voice_message);
		((TextView) txt).setText(voice);
		txt.setVisibility(View.VISIBLE);
	}

	/**
	 * Turns the row into a centred info line for a call log entry, whichever side sent it. It also
	 * hides the status icon the outgoing branch may have shown.
	 */
	private void bindCallMessage(RcsMessage message, View view) {
		final View rightbubble = view
				.findViewById(R.id.chat_message_outgoing_wrapper);
		rightbubble.setVisibility(View.GONE);
		final View leftbubble = view
				.findViewById(R.id.chat_message_incoming_wrapper);
		leftbubble.setVisibility(View.GONE);
		final View centerbubble = view.findViewById(R.id.chat_message_info_wrapper);
		centerbubble.setVisibility(View.VISIBLE);

		final TextView label = (TextView) view
				.findViewById(R.id.chat_message_info_text_view);
		final Context context = this.context;
		final Resources rsc = context.getResources();

		String logText = null;

		String callType = rsc.getString(R.string.msg_message_log_call_type_voip);

		// Only outgoing and incoming calls carry a duration. Any other log state leaves logText
		// null and the label empty.
		switch (message.getLogState()) {
		case RCS_LOG_STATE_OUTGOING:
			logText = rsc.getString(R.string.msg_message_log_outgoing,
					callType, formatDuration(message.getDuration()));
			break;
		case RCS_LOG_STATE_INCOMING:
			logText = rsc.getString(R.string.msg_message_log_incoming,
					callType, formatDuration(message.getDuration()));
			break;
		case RCS_LOG_STATE_MISSED:
			logText = rsc.getString(R.string.msg_message_log_missed, callType);
			break;
		case RCS_LOG_STATE_REJECTED:
			logText = rsc.getString(R.string.msg_message_log_rejected, callType);
			break;
		case RCS_LOG_STATE_BUSY:
			logText = rsc.getString(R.string.msg_message_log_busy, callType);
			break;
		case RCS_LOG_STATE_FAILED:
			logText = rsc.getString(R.string.msg_message_log_failed, callType);
			break;
		}
		label.setText(logText);
		label.setVisibility(View.VISIBLE);

		final TextView time = (TextView) view
				.findViewById(R.id.chat_message_info_time_text_view);
		time.setText(DateUtils.formatDateTime(this.context,
				message.getTime(),
				DateUtils.FORMAT_SHOW_TIME));
		time.setVisibility(View.VISIBLE);

		final ImageView statusImage = (ImageView) view
				.findViewById(R.id.chat_message_status_image_view);
		statusImage.setVisibility(View.GONE);
	}

	/**
	 * Shows join and leave events in the centred info line. Any other event type returns after
	 * hiding both bubbles, and the row then shows no bubble, because the callers already hid the
	 * info wrapper.
	 */
	private void bindChatEventMessage(RcsMessage message, View view) {
		view.findViewById(R.id.chat_message_outgoing_wrapper)
				.setVisibility(View.GONE);
		view.findViewById(R.id.chat_message_incoming_wrapper).setVisibility(
				View.GONE);
		final TextView text = (TextView) view
				.findViewById(R.id.chat_message_info_text_view);
		view.findViewById(R.id.chat_message_info_time_text_view).setVisibility(
				View.GONE);
		final ChatEventType chatEventType = message.getChatEventType();
		if (chatEventType == ChatEventType.RCS_CHAT_EVENT_JOIN) {
			text.setText(context.getResources()
					.getString(R.string.msg_message_event_contact_has_joined,
							resolveDisplayName(message.getBody())));
		} else if (chatEventType == ChatEventType.RCS_CHAT_EVENT_LEAVE) {
			final String body = message.getBody();
			// An empty or missing body means the local user left.
			if (body == null || body.length() <= 0) {
				text.setText(R.string.msg_message_event_you_have_left);
			} else {
				text.setText(context
						.getResources()
						.getString(
								R.string.msg_message_event_contact_has_left,
								resolveDisplayName(message.getBody())));
			}
		} else {
			return;
		}
		text.setVisibility(View.VISIBLE);
		view.findViewById(R.id.chat_message_info_wrapper).setVisibility(
				View.VISIBLE);
	}

	@Override
	public int getItemCount() {
		return dataset.getCount();
	}

	@Override
	public long getItemId(int position) {
		return getMessage(position).dbId();
	}

	/**
	 * Called on the main thread by bindFileMessage and on a worker thread by LoadImageTask.
	 */
	public Bitmap getCachedBitmap(String key) {
		return bitmapCache.get(key);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent
				.getContext());
		final View v = inflater.inflate(R.layout.chat_message_row, parent,
				false);
		return new MessageViewHolder(v);
	}

	/**
	 * Row holder that builds the long-press context menu for the message at longPressPosition.
	 */
	public final class MessageViewHolder extends RecyclerView.ViewHolder
			implements View.OnCreateContextMenuListener {

		public MessageViewHolder(View view) {
			super(view);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// If reading the message throws, no further items are added; the menu keeps the items
			// added so far.
			try {
				// MessageLongClickListener stores this position before the menu is built; it is
				// the position the row had when it was last bound.
				final int position = longPressPosition;
				final RcsMessage message = dataset.getItem(position);
				final MessageTransferState transferState = message.getFileTransferState();
				// Resend is offered for failed sends, and for own file transfers that failed or
				// were cancelled.
				if (message.getSendingState() == MessageSendingState.RCS_MESSAGE_STATE_FAILED
						|| (message.isOwn() && message.isFileTransfer()
								&& (transferState == RCS_FT_STATE_FAILED || transferState == MessageTransferState.RCS_FT_STATE_CANCELLED))) {
					menu.add(0, 3, 0, context.getResources().getString(R.string.msg_chat_message_menu_resend));
				}
				// Retry is offered for received files that were rejected, failed or cancelled.
				if (message.isFileTransfer() == true
						&& message.isOwn() == false
						&& (transferState == RCS_FT_STATE_REJECTED
						|| transferState == RCS_FT_STATE_FAILED
						|| transferState == MessageTransferState.RCS_FT_STATE_CANCELLED)) {
					menu.add(0, 4, 0, context.getResources().getString(R.string.msg_chat_message_menu_retry));
				}
				// Forward is offered when participants is set and either lacks selfContact or has
				// more than one entry; with participants null it is never offered.
				if (participants != null
						&& (!participants.contains(selfContact) || participants
								.size() > 1)) {
					menu.add(0, 5, 0, context.getResources().getString(R.string.msg_chat_message_menu_forward));
				}
				menu.add(0, 2, 0, context.getResources().getString(R.string.msg_chat_message_menu_delete));
			} catch (final Exception ex) {
			}
		}
	}

	/**
	 * Binds the dataset item at position; a null item leaves the recycled row exactly as it was.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

		final Context context = this.context;
		// Decoded once, on the first bind, because the bind helpers that use getPlaceholderIcon
		// are only called from here. Slots 3 and 4 share one drawable.
		if (placeholderIcons == null) {
			placeholderIcons = new Bitmap[6];
			final Resources resources = context.getResources();
			placeholderIcons[0] = BitmapFactory.decodeResource(resources,
					R.drawable.ic_attachment_black_24dp); // file
			placeholderIcons[1] = BitmapFactory.decodeResource(resources,
					R.drawable.ic_photo_black_24dp); // image
			placeholderIcons[2] = BitmapFactory.decodeResource(resources,
					R.drawable.ic_movie_black_24dp); // video
			placeholderIcons[3] = BitmapFactory.decodeResource(resources,
					R.drawable.ic_audiotrack_black_24dp); // audio
			placeholderIcons[4] = BitmapFactory.decodeResource(resources,
					R.drawable.ic_audiotrack_black_24dp); // voice
			placeholderIcons[5] = BitmapFactory.decodeResource(resources,
					R.drawable.ic_place_black_24dp); // location
		}
		final RcsMessage message = dataset.getItem(position);
		if (message != null) {
			// Binding a row counts as showing it, so an unread message is marked displayed as soon
			// as it is bound.
			if (message.isUnread()) {
				message.setDisplayed();
			}

			final View view = messageViewHolder.itemView;
			view.setTag(message);
			final View greenDot = view.findViewById(R.id.chat_message_incoming_new_indicator);
			// Hidden on every bind; only an incoming unread text turns it back on below.
			greenDot.setVisibility(View.GONE);

			// Outgoing rows show the right-hand bubble with a sending-state icon; every optional
			// outgoing subview is hidden before the type helper runs.
			if (message.isOwn()) {
				// Set up cell for outgoing message
				final View rightbubble = view
						.findViewById(R.id.chat_message_outgoing_wrapper);
				rightbubble.setVisibility(View.VISIBLE);
				final View leftbubble = view
						.findViewById(R.id.chat_message_incoming_wrapper);
				leftbubble.setVisibility(View.GONE);
				final View centerbubble = view.findViewById(R.id.chat_message_info_wrapper);
				centerbubble.setVisibility(View.GONE);

				final View leftStatusImage = view .findViewById(R.id.chat_message_incoming_status_image_view);
				leftStatusImage.setVisibility(View.GONE);

				final ImageView statusImage = (ImageView) view .findViewById(R.id.chat_message_status_image_view);

				final MessageSendingState state = message.getSendingState();
				// States not listed in the switch keep the displayed icon.
				int statusImageId = R.drawable.ic_message_status_displayed;
				switch (state) {
				case RCS_MESSAGE_STATE_UNSENT:
				case RCS_MESSAGE_STATE_PENDING:
					statusImageId = R.drawable.ic_message_status_pending;
					break;
				case RCS_MESSAGE_STATE_SENT:
					statusImageId = R.drawable.ic_message_status_sent;
					break;
				case RCS_MESSAGE_STATE_DELIVERED:
					statusImageId = R.drawable.ic_message_status_delivered;
					break;
				case RCS_MESSAGE_STATE_DISPLAYED:
					statusImageId = R.drawable.ic_message_status_displayed;
					break;
				case RCS_MESSAGE_STATE_FAILED:
					statusImageId = R.drawable.ic_message_status_failed;
					break;
				}

				// Context.getDrawable exists only from API 21, so older versions load the icon
				// through Resources.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					statusImage.setImageDrawable(context.getResources().getDrawable(statusImageId));
				} else {
					statusImage.setImageDrawable(context.getDrawable(statusImageId));
				}
				statusImage.setVisibility(View.VISIBLE);

				final TextView text = (TextView) view
						.findViewById(R.id.chat_message_outgoing_text_view);
				final TextView time = (TextView) view
						.findViewById(R.id.chat_message_outgoing_time_text_view);
				final ImageView typeIcon = (ImageView) view
						.findViewById(R.id.chat_message_outgoing_ft_preview_image);
				typeIcon.setVisibility(View.GONE);
				final ProgressBar bar = (ProgressBar) view
						.findViewById(R.id.chat_message_outgoing_ft_progress_bar);
				bar.setVisibility(View.GONE);
				final ImageView pictureView = (ImageView) view
						.findViewById(R.id.chat_message_outgoing_ft_image);
				pictureView.setVisibility(View.GONE);

				// A failed send keeps its icon even in a group chat.
				if (isGroupChat
						&& state != MessageSendingState.RCS_MESSAGE_STATE_FAILED) {
					// No status icon in case of group chat
					statusImage.setVisibility(View.GONE);
				}
				time.setText(DateUtils.formatDateTime(context, message.getTime(),
						DateUtils.FORMAT_SHOW_TIME));
				time.setVisibility(View.VISIBLE);

				// Call and chat-event helpers replace the right-hand bubble with the centred info
				// line.
				final MessageType type = message.getType();
				if (type == MessageType.RCS_MESSAGE_TYPE_TEXT) {
					text.setText(message.getBody());
					text.setVisibility(View.VISIBLE);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_FILE) {
					bindFileMessage(message, view);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_VOICE) {
					bindVoiceMessage(message, view);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_LOCATION) {
					bindLocationMessage(message, view);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_CALL) {
					bindCallMessage(message, view);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_CHAT_EVENT) {
					bindChatEventMessage(message, view);
				} else {
					// Handle the unknown type as a plain text message
					text.setText(message.getBody());
					text.setVisibility(View.VISIBLE);
				}
			} else {
				// Setup cell for incoming message
				final TextView time = (TextView) view
						.findViewById(R.id.chat_message_incoming_time_text_view);
				time.setText(DateUtils.formatDateTime(context, message.getTime(),
						DateUtils.FORMAT_SHOW_TIME));
				time.setVisibility(View.VISIBLE);

				final TextView senderLbl = (TextView) view
						.findViewById(R.id.chat_message_incoming_sender_text_view);
				if (isGroupChat) {
					senderLbl.setVisibility(View.VISIBLE);
				} else {
					senderLbl.setVisibility(View.GONE);
				}
				// In one-to-one chats the label is still filled but stays hidden.
				senderLbl.setText(resolveDisplayName(message.getSender()));

				final View rightbubble = view
						.findViewById(R.id.chat_message_outgoing_wrapper);
				rightbubble.setVisibility(View.GONE);
				final View leftbubble = view
						.findViewById(R.id.chat_message_incoming_wrapper);
				leftbubble.setVisibility(View.VISIBLE);
				final View centerbubble = view.findViewById(R.id.chat_message_info_wrapper);
				centerbubble.setVisibility(View.GONE);
				// The failure marker is hidden here; bindFileMessage shows it again for a failed
				// transfer.
				final View statusImage = view .findViewById(R.id.chat_message_incoming_status_image_view);
				statusImage.setVisibility(View.GONE);

				final View text = view
						.findViewById(R.id.chat_message_incoming_text_view);
				final ImageView typeIcon = (ImageView) view
						.findViewById(R.id.chat_message_incoming_ft_preview_image);
				typeIcon.setVisibility(View.GONE);
				final ProgressBar bar = (ProgressBar) view
						.findViewById(R.id.chat_message_incoming_ft_progress_bar);
				bar.setVisibility(View.GONE);
				final ImageView pictureView = (ImageView) view
						.findViewById(R.id.chat_message_incoming_ft_image);
				pictureView.setVisibility(View.GONE);
				final Button button = (Button) view
						.findViewById(R.id.chat_message_incoming_file_accept_button);
				button.setVisibility(View.GONE);

				final MessageType type = message.getType();
				if (type == MessageType.RCS_MESSAGE_TYPE_TEXT) {
					((TextView) text).setText(message.getBody());
					text.setVisibility(View.VISIBLE);

					// Only unread incoming texts get the indicator. It fades from full to no
					// opacity over 1.5 s on an accelerating curve, and the listener then hides it
					// so it does not reappear when the animation ends.
					if (message.isUnread()) {
						greenDot.setVisibility(View.VISIBLE);
						final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0.0f);
						fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
						fadeOutAnimation.setDuration(1500);
						fadeOutAnimation.setAnimationListener(new FadeOutAnimationListener(
								this, greenDot));
						greenDot.startAnimation(fadeOutAnimation);
					}
				} else if (type == MessageType.RCS_MESSAGE_TYPE_FILE) {
					bindFileMessage(message, view);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_VOICE) {
					bindVoiceMessage(message, view);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_LOCATION) {
					bindLocationMessage(message, view);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_CALL) {
					bindCallMessage(message, view);
				} else if (type == MessageType.RCS_MESSAGE_TYPE_CHAT_EVENT) {
					bindChatEventMessage(message, view);
				} else {
					// Handle the unknown type as a plain text message
					((TextView) text).setText(message.getBody());
					text.setVisibility(View.VISIBLE);
				}
			}

			// A header appears only when the dataset says this position starts a section and
			// returns a non-zero time; zero means no header.
			long sectionTime = 0;
			if (dataset.needHeader(position)) {
				sectionTime = dataset.sectionTimeMs(position);
			}
			if (sectionTime == 0) {
				final View datebubble = view .findViewById(R.id.chat_message_date_wrapper);
				datebubble.setVisibility(View.GONE);
			} else {
				// This is the start of a new date category
				final Calendar current = Calendar.getInstance();
				final Calendar messageCal = Calendar.getInstance();
				messageCal.setTimeInMillis(sectionTime);
				String dateCategory = "";

				// Within the same calendar year the day difference decides the label. 0 is today
				// and 1 is yesterday. 2 to 7 gives the weekday name, and more than 7 the date
				// without the year. A negative value, meaning a later day, gives the plain date
				// and a log entry. Another year always shows the full date, so on the first day of
				// a year a message from the day before reads as a date, not yesterday.
				if (current.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR)) {
					final int diff = current.get(Calendar.DAY_OF_YEAR) - messageCal.get(Calendar.DAY_OF_YEAR);
					if (diff < 0) {
						// A message in the future?!? Let's roll with it
						dateCategory = DateUtils.formatDateTime(context,
								sectionTime, DateUtils.FORMAT_SHOW_DATE);
						Log.wtf("ChatAdapter", "A message from the future!");
					} else if (diff == 0) {
						dateCategory = context.getResources().getString(
								R.string.msg_log_category_today);
					} else if (diff == 1) {
						dateCategory = context.getResources().getString(
								R.string.msg_log_category_yesterday);
					} else if (diff <= 7) {
						dateCategory = DateUtils.formatDateTime(context,
								sectionTime, DateUtils.FORMAT_SHOW_WEEKDAY);
					} else {
						dateCategory = DateUtils.formatDateTime(
								context, sectionTime,
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_NO_YEAR);
					}
				} else {
					dateCategory = DateUtils.formatDateTime(context,
							sectionTime, DateUtils.FORMAT_SHOW_DATE);

					if (current.get(Calendar.YEAR) < messageCal.get(Calendar.YEAR)) {
						Log.wtf("ChatAdapter", "A message from the future!");
					}
				}

				final TextView dateLbl = (TextView) view
						.findViewById(R.id.chat_message_date_text_view);
				dateLbl.setText(dateCategory);
				final View datebubble = view .findViewById(R.id.chat_message_date_wrapper);
				datebubble.setVisibility(View.VISIBLE);
			}

			// Listeners are recreated on each bind, so the click handler holds this message and
			// the long-click handler holds this bind's position.
			final View wrapper = messageViewHolder.itemView
					.findViewById(R.id.chat_message_row_wrapper);
			wrapper.setClickable(true);
			wrapper.setOnClickListener(new MessageClickListener(this, message));
			wrapper.setLongClickable(true);
			wrapper.setOnLongClickListener(new MessageLongClickListener(this, position));
		}
	}

	/**
	 * Position of the last long-pressed row. MessageLongClickListener writes it, and the context
	 * menu reads it when it is built.
	 */
	int longPressPosition;

	/**
	 * When playback stops, the adapter unregisters itself; MessageClickListener registers it again
	 * on the next voice tap.
	 */
	@Override
	public void onVoicePlayerStateChanged(PlaybackController.PlaybackState newState) {
		if (PlaybackController.PlaybackState.Stopped == newState) {
			final PlaybackController controller = PlaybackController
					.getInstance(context);
			controller.removeListener(this);
		}
	}

	public RcsMessage getMessage(int i) {
		return dataset.getItem(i);
	}

	/**
	 * Each dataset callback maps one to one onto a RecyclerView notification at the same position,
	 * keeping getItemCount consistent with the rows shown.
	 */
	@Override
	public void onMessageAdded(int position) {
		notifyItemInserted(position);
	}

	@Override
	public void onMessageRemoved(int position) {
		notifyItemRemoved(position);
	}

	@Override
	public void onMessageUpdated(int position) {
		notifyItemChanged(position);
	}
}
