package fi.dormeza.vowifi.application.messaging;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsAddressbook;
import fi.dormeza.rcssdk.RcsContact;
import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.utils.ContactInfo;

import ir.mci.vowifi.R;

/**
 * The chat screen below the toolbar: the messages of the conversation ChatActivity made active,
 * the text input and the messages' context menu. ChatActivity sets the contact and calls the
 * update methods once the layout holding this fragment is inflated.
 */
public class ChatFragment extends Fragment {
	ContactInfo contact = null;
	View rootView = null;
	ChatAdapter messageAdapter = null;
	boolean groupChat = false;

	private RcsConversation conversation = null;
	private RecyclerView messageList;
	private EditText messageInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chat_fragment, container, false);

		messageList = rootView.findViewById(R.id.chat_message_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		// The newest message is last, so the list fills from the bottom.
		layoutManager.setStackFromEnd(true);
		messageList.setLayoutManager(layoutManager);

		messageInput = rootView.findViewById(R.id.chat_message_input);
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The remote sees the user typing while the input holds text.
				VoWifiEngine.getUseragent().setUserTyping(s.length() > 0);
			}
		});

		rootView.findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so an input of only spaces sends nothing and is left as it is.
				String text = messageInput.getText().toString().trim();
				// A refused send keeps the text in the input for another try.
				if (conversation != null && text.length() > 0 && conversation.sendMessage(text)) {
					messageInput.setText("");
				}
			}
		});

		return rootView;
	}

	/**
	 * Group chats show their participants under the title, which holds the subject.
	 */
	void updateContactViews() {
		// Read again on every update, so the send button always targets the conversation active
		// now.
		conversation = VoWifiEngine.getUseragent().getActiveConversation();
		groupChat = conversation != null && conversation.isGroupChat();

		TextView participantsView = rootView.findViewById(R.id.chat_participants_text);
		if (groupChat) {
			String participantsText = "";
			for (String participant : conversation.getParticipants()) {
				// Each participant is shown as its contact's display number; the last trailing
				// space is trimmed below.
				participantsText += VoWifiEngine.lookupContact(participant.trim()).getDisplayNumber().trim() + " ";
			}
			participantsView.setText(participantsText.trim());
			participantsView.setVisibility(View.VISIBLE);
		} else {
			participantsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the active conversation's messages; with no active conversation the list stays empty
	 * and messageAdapter null.
	 */
	void updateMessageList() {
		conversation = VoWifiEngine.getUseragent().getActiveConversation();
		if (conversation == null) {
			return;
		}
		// The replaced adapter's dataset is released here; onDestroy releases the last one.
		if (messageAdapter != null) {
			messageAdapter.dataset.destroy();
		}
		messageAdapter = new ChatAdapter(getActivity(), conversation);
		messageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				// A new message is scrolled into view.
				messageList.scrollToPosition(positionStart + itemCount - 1);
			}
		});
		messageList.setAdapter(messageAdapter);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// ChatAdapter's menu items: 2 delete, 3 resend, 4 retry, 5 forward, on the long-pressed row.
		RcsMessage message = messageAdapter == null ? null : messageAdapter.getMessage(messageAdapter.longPressPosition);
		// With no adapter, or no message at the pressed row, the menu goes to the superclass.
		if (message == null) {
			return super.onContextItemSelected(item);
		}
		switch (item.getItemId()) {
		case 2:
			message.delete();
			return true;
		case 3:
			message.resend();
			return true;
		case 4:
			message.ft.reload();
			return true;
		case 5:
			forwardMessage(message);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks for a number and forwards the message into the one-to-one conversation with it.
	 */
	private void forwardMessage(final RcsMessage message) {
		// An empty number forwards nothing, and so does a number for which no conversation comes
		// back.
		final EditText numberInput = new EditText(getActivity());
		numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
		numberInput.setHint(R.string.msg_chat_forward_number_hint);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.msg_chat_message_menu_forward)
				.setView(numberInput)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String number = numberInput.getText().toString().trim();
						RcsConversation target = number.length() > 0
								? VoWifiEngine.getUseragent().mDatabase.getOneToOneConversation(number) : null;
						if (target != null) {
							message.forward(target);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the last adapter's dataset; voice playback is stopped as the screen goes.
		if (messageAdapter != null) {
			messageAdapter.dataset.destroy();
		}
		PlaybackController.getInstance(getActivity()).stop();
	}

	/**
	 * Looks up an address book contact by tag (params: tag index, tag value, here the contact id)
	 * and reports whether it is online.
	 */
	final class PresenceTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Engine calls need the calling thread registered.
			RcsEngine.registerThread();
			// params[0] is an RcsTagIndex ordinal; an index outside the enum throws
			// ArrayIndexOutOfBoundsException.
			RcsContact rcsContact = VoWifiEngine.getUseragent().mAddressbook.findContact(
					RcsAddressbook.RcsTagIndex.values()[params[0]], params[1]);
			return rcsContact != null
					&& rcsContact.getContactState() == RcsAddressbook.RcsAbState.RCS_STATE_ONLINE;
		}

		@Override
		protected void onPostExecute(Boolean online) {
			// isAdded is false once the fragment has left its activity; getActivity could then be
			// null.
			if (online && isAdded()) {
				((ChatActivity) getActivity()).showAvailableLogo();
			}
		}
	}
}
