package fi.dormeza.vowifi.application.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.vowifi.application.RcsApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for the one-time code SMS while an autoconfiguration session runs and hands the code to
 * the session. A code that arrives before the session asks for it is kept until it does.
 */
public abstract class ConfigTask extends BroadcastReceiver {

	/**
	 * The first run of at least four digits: "code 123456" gives 123456, "12 ab 345" gives
	 * nothing.
	 */
	private static final Pattern CODE = Pattern.compile("\\d{4,}");

	protected final RcsAutoconfiguration autoconfiguration;
	/**
	 * The application context, so the registration does not depend on any activity's lifetime.
	 */
	private final Context context = RcsApplication.getAppContext();
	/**
	 * Keeps start and stop repeatable; unregistering a receiver that is not registered throws.
	 */
	private boolean registered = false;
	private boolean pinRequired = false;
	private String pendingCode;

	protected ConfigTask(RcsAutoconfiguration autoconfiguration) {
		this.autoconfiguration = autoconfiguration;
	}

	/** The broadcasts that carry the code. */
	protected abstract IntentFilter createFilter();

	/** The message text, or null when the SMS is not for this task. */
	protected abstract String readMessage(SmsMessage message);

	public final void start() {
		if (!registered) {
			context.registerReceiver(this, createFilter());
			registered = true;
		}
	}

	public final void stop() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
		// A kept code must not reach a later session.
		pendingCode = null;
	}

	/** The session asks for the code: a kept one is handed over now. */
	public final void onPinRequired() {
		pinRequired = true;
		if (pendingCode != null) {
			deliver(pendingCode);
		}
	}

	private void deliver(String code) {
		// Both cleared first, so a code is handed over only once.
		pendingCode = null;
		pinRequired = false;
		autoconfiguration.setPin(code);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A multipart SMS comes as several parts; the first part holding a code wins and the rest
		// are skipped.
		for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			String text = message != null ? readMessage(message) : null;
			Matcher matcher = CODE.matcher(text != null ? text : "");
			if (matcher.find()) {
				if (pinRequired) {
					deliver(matcher.group());
				} else {
					// A later code replaces a kept one.
					pendingCode = matcher.group();
				}
				return;
			}
		}
	}
}
