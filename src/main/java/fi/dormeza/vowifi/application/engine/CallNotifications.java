/*
 * Keeps three kinds of system notifications for the calling client: one per active call with
 * answer and end buttons, a single persistent client-state notification, and missed-call
 * notifications. setUseragent attaches callListener and useragentListener to the given useragent
 * and registers the button receiver, so it must run before any call or state event can produce a
 * notification. Call events create, rebuild or cancel an entry in the shared notifications map
 * keyed by call id; each entry holds the notification id, a random token and the two broadcast
 * pending intents. Button presses come back as broadcasts that the receiver checks against that
 * map and token before calling CallEngine. Useragent state changes, and refresh, decide whether
 * the client-state notification is shown or cancelled.
 */
package fi.dormeza.vowifi.application.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import fi.dormeza.rcssdk.IRcsCall;
import fi.dormeza.rcssdk.IRcsUseragentState;
import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.LaunchActivityMain;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.utils.ContactInfo;
import fi.dormeza.vowifi.application.utils.ContactPhotoImageView;
import fi.dormeza.vowifi.application.utils.NetworkUtils;

import ir.mci.vowifi.R;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CallNotifications {
	
	/**
	 * Handles the broadcasts fired by the call notification buttons; the ButtonId, CallId and
	 * Token extras are the ones put into the pending intents built in callListener, where 1 means
	 * end or reject and 2 means answer.
	 */
	private static final class CallActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The default of -1 matches neither button value, so an intent without ButtonId takes
			// no action.
			int buttonId = intent.getIntExtra("ButtonId", -1);
			String callId = intent.getStringExtra("CallId");

			// Without a call id there is no map entry to look up, so the broadcast is ignored.
			if (callId == null || callId.isEmpty()) {
				return;
			}

			String token = intent.getStringExtra("Token");
			CallNotification notification = notifications.get(callId);
			// The token must equal the random token stored when the pending intents were built; a
			// broadcast for an unknown call, for a call already removed when it ended, or with any
			// other token is dropped.
			if (notification != null && notification.call != null && notification.token.equals(token)) {
				// Perform action for pressed button
				if (notification.call.getState() == RcsCall.CallState.RCS_CALL_STATE_RINGING) {
					// While ringing, button 2 answers and button 1 rejects; neither call passes
					// the call object to CallEngine.
					if (buttonId == 2) {
						CallEngine.answerCall();
					} else if (buttonId == 1) {
						CallEngine.rejectCall();
					}
				} else if (buttonId == 1) {
					CallEngine.endCall(notification.call);
				}
			}
		}
	}
	
	/**
	 * Per-call record filled by callListener and read by the receiver, which needs call and token,
	 * and by nextNotificationId, which needs id.
	 */
	private static final class CallNotification {
		public RcsCall call;
		public Notification notification;
		PendingIntent endIntent;
		PendingIntent answerIntent;
		final int id;
		final String token;
		public CallNotification() {
			// The id is chosen before this record is put in the map, so it is the lowest id not
			// held by any other tracked call.
			this.id = nextNotificationId();
			// 130 random bits written in base 32 give a token of at most 26 characters, which the
			// receiver compares with the one in each broadcast.
			this.token = new BigInteger(130, RANDOM).toString(32);
		}
	}
	
	/*
	 * ID of the client state notification.
	 */
	private static final int NOTIFICATION_ID_CLIENT_STATE = 20112016;

	/**
	 * One generator is reused for every token.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Useragent whose listeners are currently attached; it is only replaced through setUseragent,
	 * which moves the listeners.
	 */
	protected static RcsUseragent useragent = null;
	/**
	 * Keeps one notification per call in step with that call's state, posted under the tag
	 * VOIP_CALL and the record's id.
	 */
	private static IRcsCall callListener = new IRcsCall() {
		@Override
		public void onCallEvent(IRcsCall.CallEvent event, RcsCall.CallState state, RcsCall.CallState previousState, RcsCall call, int error) {
			// On end the notification is cancelled with the same tag and id it was posted under,
			// and the record is removed so its id is free again and later button broadcasts for
			// that call are ignored.
			if (state == RcsCall.CallState.RCS_CALL_STATE_ENDED) {
				Context context = RcsApplication.getAppContext();
				if (context != null) {
					NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					if (notificationMgr != null) {
						CallNotification data = notifications.get(call.getCallId());
						if (data != null) {
							if (data.notification != null) {
								notificationMgr.cancel("VOIP_CALL", data.id);
							}
							notifications.remove(call.getCallId());
						}
					}
				}
			} else if (state == RcsCall.CallState.RCS_CALL_STATE_VERIFYING ||
					   state == RcsCall.CallState.RCS_CALL_STATE_INIT) {
				// Verifying and init states post nothing; the notification first appears with the
				// next state.
				return;
			} else {
				Context context = RcsApplication.getAppContext();
				if (context != null) {
					NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					if (notificationMgr != null) {
						String callId = call.getCallId();
						CallNotification data = notifications.get(callId);
						// The first shown state of a call creates its record and both broadcast
						// pending intents; later events reuse them.
						if (data == null) {
							data = new CallNotification();
							data.call = call;
							notifications.put(callId, data);
							Intent intent = new Intent("fi.dormeza.vowifi.application.engine.IP_CALL_NOTIFICATION");
							// Restricting the intent to this package keeps the broadcast within
							// the app.
							intent.setPackage(context.getPackageName());
							intent.putExtra("ButtonId", 1);
							intent.putExtra("CallId", callId);
							intent.putExtra("Token", data.token);
							// Request codes id*10+1 and id*10+2 keep the end and answer intents
							// apart from each other and from other calls, so FLAG_UPDATE_CURRENT
							// cannot overwrite another call's extras; for example id 3 gives codes
							// 31 and 32.
							data.endIntent = PendingIntent.getBroadcast(context, data.id*10 + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							intent = new Intent("fi.dormeza.vowifi.application.engine.IP_CALL_NOTIFICATION");
							intent.setPackage(context.getPackageName());
							intent.putExtra("ButtonId", 2);
							intent.putExtra("CallId", callId);
							intent.putExtra("Token", data.token);
							data.answerIntent = PendingIntent.getBroadcast(context, data.id*10 + 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						}
						// Inflate the notification layout as RemoteViews
						RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.ip_call_notification);
						// The content view is rebuilt on every event, so title, avatar, status and
						// buttons always reflect the current state.
						Intent activityIntent = new Intent();
						activityIntent.setClass(context, IpCallActivity.class);
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code 0 means all call notifications share this one pending
						// intent for opening IpCallActivity.
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
								.setSmallIcon(R.drawable.ic_stat_notification_vowifi_call_active)
								.setAutoCancel(false);
						builder.setContent(contentView);
						builder.setContentIntent(pendingIntent);
						builder.setColor(ContextCompat.getColor(context, R.color.primary));
						data.notification = builder.build();
						// FLAG_NO_CLEAR stops the user from clearing it; it goes away through the
						// cancel in the ended branch.
						data.notification.flags |= Notification.FLAG_NO_CLEAR;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// Set notification category for Android Lollipop and later
							data.notification.category = Notification.CATEGORY_CALL;
						}
						// Fill contact info
						// Find contact info for the caller
						ContactInfo contact = CallEngine.findContact(call);
						// Without a contact the title falls back to the raw number and no avatar
						// bitmap is set.
						if (contact == null) {
							contentView.setTextViewText(R.id.ip_call_notification_title, call.getMsisdn());
						} else {
							contentView.setTextViewText(R.id.ip_call_notification_title, contact.getDisplayName());
							// Show the avatar
							ContactPhotoImageView imageView = new ContactPhotoImageView(context);
							// The corner radius ratio is read as a float through TypedValue rather
							// than as a dimension.
							TypedValue typedValue = new TypedValue();
							Resources resources = context.getResources();
							resources.getValue(R.dimen.contact_avatar_corner_radius_ratio, typedValue, false);
							imageView.setCornerRadiusRatio(typedValue.getFloat());
							imageView.setTextColor(resources.getColor(R.color.default_avatar_text));
							imageView.setTextSize(resources.getDimension(R.dimen.notification_icon_text_size));
							imageView.setLabelBackgroundColor(resources.getColor(R.color.default_avatar_background));
							imageView.setPhotoSize(resources.getDimensionPixelSize(R.dimen.notification_icon_size));
							if (contact.hasPhoto(context)) {
								// Show photo uri
								imageView.setPhotoUri(contact.photoUri);
							} else {
								// Show the label
								String msisdn;
								String name;
								String initial = "";
								if (contact != null) {
									msisdn = contact.getDisplayNumber();
									name = contact.getDisplayName();
								} else {
									msisdn = "";
									name = "";
								}
								// No initial is drawn when the display name is empty or equals the
								// number; for example the name "anna" gives "A".
								if (name.equals(msisdn) || name.isEmpty()) {
									// Name and msisdn are equal or name is empty
									initial = "";
								} else {
									// First character from the contact name
									initial = name.substring(0,1).toUpperCase(Locale.getDefault());
								}
								imageView.setText(initial);
							}
							// The avatar view is never attached to a window, so it is refreshed
							// and measured here before its bitmap is taken; a null bitmap leaves
							// the icon view untouched.
							imageView.refresh();
							// Draw and convert the contact avatar to a bitmap for the RemoteView
							imageView.measure(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							Bitmap bitmap = imageView.getBitmap();
							if (bitmap != null) {
								contentView.setImageViewBitmap(R.id.ip_call_notification_icon, bitmap);
							}
						}
						// Set call status
						switch (call.getState()) {
							// Connected shows only the end button, with the on-hold status if
							// either side holds the call.
							case RCS_CALL_STATE_CONNECTED:
								if (call.isLocallyHeld() || call.isRemotlyHeld()) {
									String status = context.getString(R.string.notifications_call_state_on_hold);
									contentView.setTextViewText(R.id.ip_call_notification_status, status);
								} else {
									String status = context.getString(R.string.notifications_call_state_ongoing);
									contentView.setTextViewText(R.id.ip_call_notification_status, status);
								}
								// Show end button
								contentView.setViewVisibility(R.id.ip_call_notification_answer_button, View.GONE);
								contentView.setViewVisibility(R.id.ip_call_notification_end_button, View.VISIBLE);
								contentView.setOnClickPendingIntent(R.id.ip_call_notification_end_button, data.endIntent);
								break;
							// Disconnecting hides both buttons so no action can be sent for a call
							// that is ending.
							case RCS_CALL_STATE_DISCONNECTING:
								String status = context.getString(R.string.notifications_call_state_ended);
								contentView.setTextViewText(R.id.ip_call_notification_status, status);
								// Hide all buttons
								contentView.setViewVisibility(R.id.ip_call_notification_answer_button, View.GONE);
								contentView.setViewVisibility(R.id.ip_call_notification_end_button, View.GONE);
								break;
							// Ringing shows both buttons, wired to the answer and end intents.
							case RCS_CALL_STATE_RINGING:
								status = context.getString(R.string.notifications_call_state_incoming);
								contentView.setTextViewText(R.id.ip_call_notification_status, status);
								// Show all buttons
								contentView.setViewVisibility(R.id.ip_call_notification_answer_button, View.VISIBLE);
								contentView.setViewVisibility(R.id.ip_call_notification_end_button, View.VISIBLE);
								contentView.setOnClickPendingIntent(R.id.ip_call_notification_answer_button, data.answerIntent);
								contentView.setOnClickPendingIntent(R.id.ip_call_notification_end_button, data.endIntent);
								break;
							// Any other state shows the ongoing text and no buttons.
							default:
								status = context.getString(R.string.notifications_call_state_ongoing);
								contentView.setTextViewText(R.id.ip_call_notification_status, status);
								// Hide all buttons
								contentView.setViewVisibility(R.id.ip_call_notification_answer_button, View.GONE);
								contentView.setViewVisibility(R.id.ip_call_notification_end_button, View.GONE);
								break;
						}
						// Create or modify notification
						notificationMgr.notify("VOIP_CALL", data.id, data.notification);
					}
				}
			}
		}
	};

	/**
	 * Passes every useragent state change to handleUseragentState.
	 */
	private static IRcsUseragentState useragentListener = new IRcsUseragentState() {
		@Override
		public void onStateChanged(RcsUseragent.State state, RcsUseragent.RegistrationState registrationState, int error) {
			handleUseragentState(state, registrationState);
		}
	};

	/**
	 * Active call records keyed by call id, written by callListener and read by the receiver and
	 * nextNotificationId.
	 */
	private static Map<String, CallNotification> notifications = new HashMap<String, CallNotification>();
	private static BroadcastReceiver actionReceiver = null;

	/**
	 * Finds the smallest non-negative id no tracked call holds; each hit raises the id and
	 * restarts the scan. With ids 0 and 1 in use it returns 2; with only 1 in use it returns 0.
	 */
	static int nextNotificationId() {
		int id = 0;
		boolean found;
		do {
			found = false;
			for (CallNotification data : notifications.values()) {
				if (data.id == id) {
					found = true;
					id++;
					break;
				}
			}
		} while (found);
		return id;
	}
	
	/**
	 * Shows the client-state notification only when the WifiCallNotification preference, default
	 * true, is on and registration is registered or updating; with the VPS method the signal must
	 * also be above the minimum. Every other case cancels it.
	 */
	protected static void handleUseragentState(RcsUseragent.State state, RcsUseragent.RegistrationState registrationState) {
		// Check if client state notification is enabled from the preferences
		if (AppPreferences.getBoolean("WifiCallNotification", true)) {
			boolean registered =
				(registrationState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED ||
				 registrationState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_UPDATING);
			if (registered) {
				// Check if vps method is selected
				if (ModuleManager.getService().activeMethod == ConnectionMethod.CallMethod.CALL_METHOD_VPS) {
					// Only show when the signal is at sufficient level
					if (NetworkUtils.isSignalAboveMinimum(RcsApplication.getAppContext())) {
						showEnabledNotification();
					} else {
						cancelEnabledNotification();
					}
				} else {
					// Always create the notification for other methods
					showEnabledNotification();
				}
			} else {
				cancelEnabledNotification();
			}
		} else {
			cancelEnabledNotification();
		}
	}

	/**
	 * Moves both listeners from the old useragent to the new one so events from the old one stop
	 * reaching these handlers; passing null only detaches them.
	 */
	static void setUseragent(RcsUseragent useragent) {
		if (CallNotifications.useragent != null) {
			CallNotifications.useragent.removeListener(callListener);
			CallNotifications.useragent.removeListener(useragentListener);
		}
		CallNotifications.useragent = useragent;
		if (useragent != null) {
			CallNotifications.useragent.addListener(callListener);
			CallNotifications.useragent.addListener(useragentListener);
		}
		// Add action receiver for notification button events on demand
		if (actionReceiver == null) {
			actionReceiver = new CallActionReceiver();
			RcsApplication.getAppContext().registerReceiver(actionReceiver, new IntentFilter("fi.dormeza.vowifi.application.engine.IP_CALL_NOTIFICATION"));
		}
	}

	/**
	 * Show missed call notification.
	 * The implementation adds notification and it is only canceled by user.
	 * @param msisdn number of the missed caller
	 */
	public static void showMissedCallNotification(String msisdn) {
		Context context = RcsApplication.getAppContext();
		if (context != null) {
			NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationMgr != null) {
				// The result is used without a null check, so lookupContact must return a contact
				// for any number passed here.
				ContactInfo contact = VoWifiEngine.lookupContact(msisdn);
				String cname = contact.getDisplayName();
				Resources resources = context.getResources();
				// Create message
				String message = resources.getString(R.string.notifications_missed_call_text, cname);
				String tickerText = resources.getString(R.string.notifications_missed_call_title);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setSmallIcon(android.R.drawable.stat_notify_missed_call);
				// Set the color for the small icon
				builder.setColor(ContextCompat.getColor(context, R.color.primary));
				builder.setContentTitle(tickerText)
						.setContentText(cname)
						.setTicker(message);
				// No default sound, vibration or lights
				builder.setDefaults(0);
				// Set state
				builder.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
				// Set the intent
				Intent intent = new Intent(Intent.ACTION_VIEW, null);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType(CallLog.Calls.CONTENT_TYPE);
				PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
				builder.setContentIntent(notificationIntent);
				// The id comes from the display number's hash, so a new miss from the same number
				// replaces its earlier notification while other numbers each get their own; the
				// VOIP_CALL_MISSED tag keeps these ids apart from call notifications.
				int notificationId = contact.getDisplayNumber().hashCode();
				notificationMgr.notify("VOIP_CALL_MISSED", notificationId, builder.build());
			}
		}
	}
	
	/**
	 * Refresh notifications.
	 */
	public static void refresh() {
		// Update notifications
		RcsUseragent useragent = VoWifiEngine.getUseragent();
		// Re-reads the useragent's current states so the client-state notification is re-evaluated
		// without waiting for a state event; with no useragent nothing changes.
		if (useragent != null) {
			RcsUseragent.RegistrationState registrationState = useragent.getRegistrationState();
			RcsUseragent.State state = useragent.getState();
			handleUseragentState(state, registrationState);
		}
	}
	
	/**
	 * Show enabled notification
	 */
	private static void showEnabledNotification() {
		Context context = RcsApplication.getAppContext();
		if (context != null) {
			NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationMgr != null) {
				Intent intent = new Intent();
				intent.setClass(context, LaunchActivityMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Tapping the notification opens LaunchActivityMain in a new task.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				final String title = context.getString(R.string.notifications_client_state_enabled);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setContentTitle(title)
						.setContentText("");
				// Low priority keeps the persistent state notification unobtrusive.
				builder.setPriority(NotificationCompat.PRIORITY_LOW);
				builder.setSmallIcon(R.drawable.ic_stat_notification_vowifi_call_active);
				// Set the color for the small icon
				builder.setColor(ContextCompat.getColor(context, R.color.primary));
				builder.setContentIntent(pendingIntent);
				builder.setOngoing(true);
				// Ongoing with auto-cancel off keeps it up until cancelEnabledNotification;
				// posting under the fixed id with no tag replaces any earlier copy instead of
				// adding another.
				Notification notification = builder.setAutoCancel(false).build();
				// Show notification
				notificationMgr.notify(NOTIFICATION_ID_CLIENT_STATE, notification);
			}
		}
	}

	/**
	 * Cancel the enabled notification
	 */
	private static void cancelEnabledNotification() {
		Context context = RcsApplication.getAppContext();
		if (context != null) {
			NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationMgr != null) {
				// Cancelling by the fixed id with no tag matches how it was posted, and has no
				// effect when none is shown.
				notificationMgr.cancel(NOTIFICATION_ID_CLIENT_STATE);
			}
		}
	}
}
