/*
 * Registers for data SMS broadcasts whose sms URI carries the configured port. It decodes each
 * message's raw user data as ASCII text for ConfigTask's digit search.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import fi.dormeza.rcssdk.RcsAutoconfiguration;

import java.nio.charset.StandardCharsets;

/**
 * Takes the one-time code from a data SMS sent to the given port.
 */
public final class CountedConfigTask extends ConfigTask {

	private final int port;

	public CountedConfigTask(RcsAutoconfiguration autoconfiguration, int port) {
		super(autoconfiguration);
		this.port = port;
	}

	@Override
	protected IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION);
		filter.addDataScheme("sms");
		// Any host but only this port, so data SMS to other ports never reach the task.
		filter.addDataAuthority("*", String.valueOf(port));
		return filter;
	}

	@Override
	protected String readMessage(SmsMessage message) {
		byte[] data = message.getUserData();
		// Null user data gives null, which ConfigTask matches as empty text and skips.
		return data != null ? new String(data, StandardCharsets.US_ASCII) : null;
	}
}
