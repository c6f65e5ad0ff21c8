/*
 * Builds each log list row for a conversation entry: a title, an optional participants line, a
 * sender-and-message summary of the last message, and an unread counter. Participant and sender
 * numbers become display numbers through VoWifiEngine.lookupContact. Each row is tagged with its
 * conversation so LogsFragment's context menu can find it. Tapping a row opens ChatActivity for
 * that conversation's database ID, and a long press is passed to the row's parent view.
 */
package fi.dormeza.vowifi.application.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.utils.ContactInfo;

import ir.mci.vowifi.R;

public final class LogsListAdapter extends ArrayAdapter<RcsLogDataset.RcsLogEntry> {
	LayoutInflater inflater;

	public LogsListAdapter(Context context) {
		super(context,  R.layout.logs_list_row);

		inflater = LayoutInflater.from( context );
	}
	
	/**
	 * Joins each participant's trimmed display number followed by a space, so the result ends in a
	 * space; for two participants A and B it gives "A B ". An empty participant list gives an
	 * empty string.
	 */
	private String getParticipantsText( RcsConversation conversation) {

		String participantsText = "";

		for (String participant : conversation.getParticipants()) {
			participant = participant.trim();
			
			// Find Contact info details
			
			ContactInfo item = VoWifiEngine.lookupContact(participant);
					
			participantsText += item.getDisplayNumber().trim() + " ";
		}
		
		return participantsText;
	}
	

	@Override
	public final View getView(final int position, View v, ViewGroup parent) {
		
		// Rows are recycled, so each branch below sets or hides every field it touches, clearing
		// values left by a previous conversation.
		if( v == null ) {			
			v = inflater.inflate(R.layout.logs_list_row, parent, false);
		}


		TextView messageLabel = v.findViewById(R.id.conversation_message_text) ;
		TextView unreadCount = v.findViewById(R.id.unread_msg_counter_text);

        
		RcsLogDataset.RcsLogEntry conversationItem = getItem(position);

		RcsConversation conversationObj = conversationItem.getConversation();
		RcsMessage lastMessage = conversationItem.getLastMessage();
			
		TextView conversationNameTextView =  v.findViewById(R.id.conversation_name_text);	
		TextView conversationParticipantsTextView =  v.findViewById(R.id.conversation_participants_text);	
					
		// With a last message, the title depends on the chat type. Group chats use a non-empty
		// subject or the generic title and show participants on a second line; one-to-one chats
		// put the participants in the title and hide that line.
		if( lastMessage != null ) {
			// Show participant info
	
			if( conversationObj.isGroupChat() ) {

				// Use subject
				if( conversationObj.getSubject() != null && conversationObj.getSubject().length() > 0 ) {
					conversationNameTextView.setText(conversationObj.getSubject());
				}
				else {
					conversationNameTextView.setText(getContext().getString(R.string.msg_log_entry_group_chat));
				}
				
				conversationParticipantsTextView.setVisibility(View.VISIBLE);
				conversationParticipantsTextView.setText(getParticipantsText(conversationObj));
				
			}
			else {
				// Just participants
				conversationNameTextView.setText(getParticipantsText(conversationObj));				
				conversationParticipantsTextView.setVisibility(View.GONE);
			}
			

			Resources res = getContext().getResources();

				String sender = null;
				
				// Own messages use the "me" string as the sender. For join and leave events the
				// sender is taken from the message body; for all others it comes from the sender
				// field.
				if( lastMessage.isOwn() ) {
					sender = getContext().getResources().getString(R.string.msg_log_entry_sender_me);
				}
				else {

					RcsMessage.ChatEventType eventType = lastMessage.getChatEventType();

					if (eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_JOIN
							|| eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_LEAVE) {
						sender = lastMessage.getBody();
					}
					else {
						sender = lastMessage.getSender();
					}
										
					if( sender != null && sender.length() > 0 ) {
						sender = sender.trim();

						// The raw value is replaced by the display number only when the contact
						// has a phonetic name or an organization; otherwise the trimmed raw value
						// stays.
						ContactInfo item = VoWifiEngine.lookupContact(sender);
						
						// Get associated contact details	
						if (item.getPhoneticName().length() > 0 || item.getOrganization().length() > 0) {
							sender = item.getDisplayNumber().trim();
						}
					}
					else {
						// A missing or empty sender becomes an empty string, so the label format
						// never gets null.
						sender = "";
					}
				}

				String message = "";

				// Text uses the body; call, file, voice and location messages use fixed strings;
				// join and leave use their format strings with an empty name. Image shares and any
				// other chat event keep an empty message, and unknown types fall back to the body.
				switch( lastMessage.getType() ) {
				case RCS_MESSAGE_TYPE_TEXT:
					message =  lastMessage.getBody();
					break;
				case RCS_MESSAGE_TYPE_CALL:
					message =  getContext().getResources().getString(R.string.msg_log_entry_ip_call);
					break;
				case RCS_MESSAGE_TYPE_FILE:
					message =  getContext().getResources().getString(R.string.msg_log_entry_file_share);
					break;
					

				case RCS_MESSAGE_TYPE_CHAT_EVENT: {

					RcsMessage.ChatEventType eventType = lastMessage.getChatEventType();

					if (eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_JOIN) {
						message = getContext().getResources().getString(R.string.msg_log_entry_event_contact_has_joined, "");
					}
					else if (eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_LEAVE) {
						message = getContext().getResources().getString(R.string.msg_log_entry_event_contact_has_left, "");
					}
					break;
				}
				case RCS_MESSAGE_TYPE_VOICE:
					message =  getContext().getResources().getString(R.string.msg_log_entry_voice_message);
					break;
				case RCS_MESSAGE_TYPE_LOCATION:
					message =  getContext().getResources().getString(R.string.msg_log_entry_location_share);
					break;
				case RCS_MESSAGE_TYPE_IMAGE_SHARE:
					break;
				default:
					message = lastMessage.getBody();
					break;
				
				}
			
			String label = res.getString(R.string.msg_log_entry_message_label, sender, message);
				
			messageLabel.setText( label);			
			messageLabel.setVisibility(View.VISIBLE);								   

		}
		else {
			
			// Just participants
			conversationNameTextView.setText(getParticipantsText(conversationObj));	
			// Without a last message, only the participants are shown, and the message label is
			// cleared and hidden.
			conversationParticipantsTextView.setVisibility(View.GONE);

			messageLabel.setText("");			
			messageLabel.setVisibility(View.GONE);	
		}

			int unreadCountInt = conversationItem.getUnreadMessagesCount();
						
			// A count of zero or less hides the counter.
			if( unreadCountInt > 0 ) {
				unreadCount.setVisibility(View.VISIBLE);
				unreadCount.setText(String.valueOf(unreadCountInt));			
			}
			else {
				unreadCount.setVisibility(View.GONE);
			}
		
		// LogsFragment reads this tag to find the conversation for the delete item.
		v.setTag(conversationObj);
		
		View link = v.findViewById(R.id.logs_list_item);
				
		link.setClickable(true);
		link.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any exception while starting the activity is swallowed, so a failed launch
				// leaves the list as it is.
				try {
					Intent intent = new Intent(getContext(), ChatActivity.class);
					// If a ChatActivity is already in the task, the activities above it are
					// cleared and it is brought to the top instead of a new one being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    		intent.putExtra("fi.dormeza.rcsdemo.EXTRA_CONVERSATION_DATABASE_ID", conversationObj.getDatabaseId());
		    		getContext().startActivity(intent);
				}
				catch(Exception e) {}
			}
		});
		

		link.setLongClickable(true);
		
		link.setOnLongClickListener( new View.OnLongClickListener() {

			// The long press is passed to the link's parent, so the row itself receives it;
			// returning true marks it handled on the link.
			@Override
			public boolean onLongClick(View v) {
				((View) v.getParent()).performLongClick();
				return true;
			}   
		});

		return v;
	
	}

}
