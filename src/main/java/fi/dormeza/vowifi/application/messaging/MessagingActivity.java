package fi.dormeza.vowifi.application.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ir.mci.vowifi.R;

/**
 * The messaging root screen: the conversation list of LogsFragment. An EXIT extra closes it, in
 * onCreate and in onNewIntent, as it does MainActivity.
 */
public class MessagingActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Exiting before setContentView means a screen opened only to close never lays out.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			exit();
		} else {
			setContentView(R.layout.messaging_activity);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("EXIT", false)) {
			exit();
		}
	}

	private void exit() {
		// finishAndRemoveTask exists only from Lollipop on and also drops the task from recents.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}
	}
}
