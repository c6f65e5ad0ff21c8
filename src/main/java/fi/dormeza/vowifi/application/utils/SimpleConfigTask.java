/*
 * Registers for ordinary incoming text SMS and hands each message body to ConfigTask, which looks
 * for a run of four or more digits.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import fi.dormeza.rcssdk.RcsAutoconfiguration;

/**
 * Takes the one-time code from a text SMS.
 */
public final class SimpleConfigTask extends ConfigTask {

	public SimpleConfigTask(RcsAutoconfiguration autoconfiguration) {
		super(autoconfiguration);
	}

	@Override
	protected IntentFilter createFilter() {
		return new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
	}

	@Override
	protected String readMessage(SmsMessage message) {
		// A null body is matched as empty text, so that message is skipped.
		return message.getMessageBody();
	}
}
