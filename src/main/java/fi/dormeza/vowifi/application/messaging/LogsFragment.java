/*
 * Lists conversation log entries from the user agent database in a ListView through
 * LogsListAdapter, and keeps the list in step by listening for the RcsLogDataset's add, remove and
 * update events. Each row has a context menu with a single delete item, which deletes the
 * conversation stored as the row's tag. The dataset is taken when the view is created and
 * destroyed when the fragment is destroyed.
 */
package fi.dormeza.vowifi.application.messaging;

import android.app.Fragment;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.VoWifiEngine;

import ir.mci.vowifi.R;

public class LogsFragment extends Fragment implements RcsLogDataset.IRcsLogDataset{

    private View rootView=null;
	
	private ListView listView;

	private LogsListAdapter adapter;

	/**
	 * Owned by this fragment: replaced on each onCreateView, destroyed in onDestroy, and left null
	 * when there is no user agent.
	 */
	RcsLogDataset logDataset =null;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the delete item is handled; any other item returns false so another handler can
		// take it.
		if(MenuItems.MI_DELETE != item.getItemId())
			return false;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		View view = info.targetView;
		// LogsListAdapter tags each row with its conversation; a row without a tag falls through
		// to the default handling.
		RcsConversation conversation =  (RcsConversation) view.getTag();
		
		if(null == conversation) {
			return super.onContextItemSelected(item);
		}
				
		switch(item.getItemId()) {
			case MenuItems.MI_DELETE:
				conversation.delete();
				break;
		}

		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// An exception while building the item is swallowed, and the menu is then shown
			// without a delete entry.
			menu.add(Menu.NONE, MenuItems.MI_DELETE, Menu.NONE, getResources().getString(R.string.msg_add_people_delete));
		} catch(Exception e) { }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.logs_fragment, container, false);

    	listView = rootView.findViewById(R.id.id_logs_list_view);
    	
		adapter = new LogsListAdapter(getActivity());
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		
		// A view made again for the same fragment releases the dataset taken for the previous one.
		if(null != logDataset) {
			logDataset.removeListener(this);
			logDataset.destroy();
		}

		RcsUseragent useragent = VoWifiEngine.getUseragent();
		if(null != useragent) {
			logDataset = useragent.mDatabase.getLogDataset();
			// Copies the current entries in dataset order before registering the listener, so
			// positions in later events match adapter positions.
			int nCount = logDataset.itemCount();
			for (int i = 0; i < nCount; i++) {
				adapter.add(logDataset.item(i));
			}
			
			logDataset.addListener(this);
		}
		
    	return rootView;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if(null != logDataset) {
    		logDataset.destroy();
    	}
    }

	/**
	 * The dataset position is used directly as the adapter index, which holds only while the
	 * adapter keeps the dataset's order.
	 */
	@Override
	public void onEntryAdded(int fromPosition) {
		
		// Add conversation to list view
		
		adapter.insert(logDataset.item(fromPosition), fromPosition);
		adapter.notifyDataSetChanged();	
	}

	/**
	 * Removes whatever entry the adapter holds at that position, relying on the same order match.
	 */
	@Override
	public void onEntryRemoved(int fromPosition) {
		// Remove conversation from list view
		
		adapter.remove( adapter.getItem(fromPosition));
		adapter.notifyDataSetChanged();	
	}

	/**
	 * Only requests a redraw, so each visible row is rebuilt in getView from the entry the adapter
	 * already holds.
	 */
	@Override
	public void onEntryUpdated(int position) {	
		// Conversation updated
		adapter.notifyDataSetChanged();	
	}
    
    private static class MenuItems {
    	/**
    	 * One ID is used both when the item is added and when the selection is matched.
    	 */
    	public static final int MI_DELETE = 3;
   }


}
