/*
 * Opens one conversation chosen by a database ID in the launching intent, makes it the user
 * agent's active conversation, and titles the toolbar with the remote contact's display number or,
 * for a group chat, its subject. It then hands the contact to the ChatFragment declared in the
 * layout, requests the contact's capabilities, refreshes the fragment's contact views and message
 * list, and may start a presence lookup. The up button hides the soft keyboard and closes the
 * activity.
 */
package fi.dormeza.vowifi.application.messaging;

import android.app.FragmentManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;
import fi.dormeza.vowifi.application.utils.ContactInfo;

import ir.mci.vowifi.R;

public class ChatActivity extends AppCompatActivity {
        Toolbar toolbar;
		private ChatFragment chatFragment;       
        
        /**
         * Needs onCreate to have run, since toolbar is assigned there.
         */
        public final void showAvailableLogo() {
			toolbar.setLogo(R.drawable.ic_status_available);
        }

        
        @Override   
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                Intent intent = getIntent();
                // -1 marks a missing extra; no conversation is loaded then, and the title stays
                // empty.
                final int conversationDatabaseId = intent.getIntExtra("fi.dormeza.rcsdemo.EXTRA_CONVERSATION_DATABASE_ID", -1);
                                

                setContentView(R.layout.chat_activity);          
                
                // Set activity title
                String activityTitle = "";

				// Stays null for group chats and when no conversation is found; a null contact
				// later skips the capability request and the presence lookup.
				ContactInfo contactItem = null;

				// Find conversation item based on database ID
				if( conversationDatabaseId != -1 ) {
					RcsConversation conversationObj = VoWifiEngine.getUseragent().mDatabase.getConversationWithDatabaseId(conversationDatabaseId);
					if( conversationObj != null ) {

						VoWifiEngine.getUseragent().setActiveConversation(conversationObj);				

						if( !conversationObj.isGroupChat() ) {
							String remote = conversationObj.getRemote();

							contactItem = VoWifiEngine.lookupContact(remote);
							// For a one-to-one chat, the title is the looked-up contact's display
							// number with surrounding spaces trimmed.
							activityTitle = contactItem.getDisplayNumber().trim();

						}
						else {
								// Use subject as title
							activityTitle = conversationObj.getSubject();
							
							// A group chat without a subject falls back to the generic group chat
							// title string.
							if( activityTitle == null ) {						
								activityTitle = getString(R.string.msg_chat_title_group_chat);
							}
						}
					}
				}
                
                toolbar = findViewById(R.id.chat_toolbar);
                toolbar.setTitle(activityTitle);
                // The title is set before the toolbar becomes the action bar, and the up arrow is
                // enabled so android.R.id.home reaches onOptionsItemSelected.
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
                // Find the ChatFragment to set associated contact

                FragmentManager fm = this.getFragmentManager();
        		// The fragment comes from the layout set by setContentView, so it can only be
        		// looked up after that call; its contact is assigned directly as a field.
        		chatFragment = (ChatFragment)fm.findFragmentById(R.id.chat_session_fragment);
                chatFragment.contact = contactItem;
                if (chatFragment.contact != null) {
                    VoWifiEngine.getUseragent().requestCapabilities(chatFragment.contact.getPhoneNumber());
                }
                ((AppCompatActivity) chatFragment.getActivity()).supportInvalidateOptionsMenu();
                chatFragment.updateContactViews();
                chatFragment.updateMessageList();
                // The adapter may not exist yet; when it does, it gets the same contact as the
                // fragment.
                if (chatFragment.messageAdapter != null) {
                    chatFragment.messageAdapter.contact = chatFragment.contact;
                }

                // Flag 0x200 marks an RCS contact whose presence can be checked
                if (chatFragment.contact != null && (chatFragment.contact.flags & 0x200) != 0 && !chatFragment.groupChat) {
                    // The task receives 0 and the contact ID as an Integer array.
                    chatFragment.new PresenceTask().execute(new Integer[]{Integer.valueOf(0), Integer.valueOf(chatFragment.contact.contactId)});
                }
        }
    

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.chat_menu, menu);
                return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                switch (item.getItemId()) {

                // The keyboard is hidden using the fragment root view's window token before
                // finishing, so it does not stay open after the activity closes.
                case android.R.id.home:
       			    InputMethodManager imm = (InputMethodManager) chatFragment.getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
       			    imm.hideSoftInputFromWindow(chatFragment.rootView.getWindowToken(), 0);

                    finish();

                	return true;
              
                }
                // Every other item falls through to the default handling.
                return super.onOptionsItemSelected(item);
        }

}
