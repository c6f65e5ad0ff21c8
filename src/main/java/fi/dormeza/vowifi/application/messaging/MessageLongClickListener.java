/*
 * Stores the pressed row's bind-time position in the adapter and returns false, leaving the long
 * press free to open the row's context menu.
 */
package fi.dormeza.vowifi.application.messaging;

import android.view.View;

final class MessageLongClickListener implements View.OnLongClickListener {
	final ChatAdapter adapter;
	final int position;

	MessageLongClickListener(ChatAdapter adapter_, int position_) {
		adapter = adapter_;
		position = position_;
	}

	@Override
	public boolean onLongClick(View v) {
		adapter.longPressPosition = position;
		return false;
	}
}
