/*
 * Shows the team chat for the employee assigned to the device, sends new messages, and reloads
 * when the chat broadcast arrives. Each reload runs FillTeamChatTask, which reads rows with SQL on
 * a pool thread into its own list. On the UI thread it swaps that list into TeamChatItemList and
 * rebuilds the adapter. Sending clears the box, runs SendMessageTask, and reloads afterwards
 * whether the send worked or not. The receiver registered in onCreateView is unregistered in
 * onDestroy.
 */
package com.norvatro.shopmanagement;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class TeamChatFragment extends Fragment {
	ProgressBar SendProgressBar;
	ListView TeamChatListView;
	EditText MessageEditText;
	Button SendButton;
	
	String ChattingWithUserID = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate layout
        View view = inflater.inflate(R.layout.fragment_team_chat, container, false);
        getActivity().setTitle("Team Chat");
        
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(view, font);
        
        TeamChatListView = (ListView) view.findViewById(R.id.TeamChatListView);
        SendProgressBar = (ProgressBar) view.findViewById(R.id.SendProgressBar);
        MessageEditText = (EditText) view.findViewById(R.id.MessageEditText);
        
        SendButton = (Button) view.findViewById(R.id.SendButton);
        SendButton.setOnClickListener(new ButtonClick());
        
        // Any broadcast with this action triggers a full reload through the receiver below, until
        // onDestroy unregisters it.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.norvatro.shopmanagement.broadcast.teamchat"));
        
        FillTeamChat();
        
        return view;
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    getActivity().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * The whole list is replaced on each completed reload. The click listener reads whichever list
	 * is current, which may be newer than the one behind the adapter, and this is why it checks
	 * bounds.
	 */
	List<TeamChatItem> TeamChatItemList;
	private void FillTeamChat() {
		new FillTeamChatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}
	
	private void SendMessage() {
		// An empty employee id means no user is assigned to the device. In that case nothing is
		// sent and a toast explains why.
		String AssignedEmployeeID = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE).getString("MobileUserEmployeeID", "");
		String Message = MessageEditText.getText().toString();
		
		if (!AssignedEmployeeID.equals("")) {
			// An empty message is ignored without any notice.
			if (!Message.equals("")) {
				//Hide keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(MessageEditText.getWindowToken(), 0);
				
				//ProgressBar
				SendProgressBar.setVisibility(View.VISIBLE);
				
				// The box is cleared before the send finishes, and SendMessageTask puts the text
				// back if it fails.
				MessageEditText.setText("");
				MessageEditText.clearFocus();
				
				// The arguments are the employee id, the message with single quotes doubled for
				// the SQL literal (it's becomes it''s), and the raw message kept so it can be
				// restored after a failure.
				new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AssignedEmployeeID, Message.replace("'", "''"), Message);
				
				//MobileAction
				URLExecute Action = new URLExecute(getActivity());
				Action.MobileAction(URLExecute.MOBILE_ACTION_NEW_TEAMCHAT);
			}
		}
		else {
			//No user assigned
			Toast.makeText(getActivity(), "You must assign a user to this device before sending a Team Chat...", Toast.LENGTH_LONG).show();
		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	    	//Update records
        	FillTeamChat();
	    }
	};
	
	private class FillTeamChatTask extends AsyncTask<String, Void, String> {
		// each refresh fills its own list; resume, broadcast and send may refresh at once
		List<TeamChatItem> TeamChatItemListTemp;

		protected String doInBackground(String... args) {		
			try {			
				// If the fragment is detached, getActivity() returns null. The call throws and the
				// exception is swallowed before the list exists, so onPostExecute leaves the
				// screen unchanged.
				String AssignedEmployeeID = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE).getString("MobileUserEmployeeID", "");
				
				TeamChatItemListTemp = new ArrayList<TeamChatItem>();
				
				SQLConnection Connection = new SQLConnection(getActivity());
				// The literal NULL fills the first placeholder of the select and the employee id
				// fills the second. A failure partway through reading still leaves the rows read
				// so far in the temp list.
				ResultSet rs = Connection.Fill(
						String.format(getActivity().getString(R.string.sql_select_team_chat), "NULL", AssignedEmployeeID)
						);
				
				while (rs.next()) {
					TeamChatItem chatItem = new TeamChatItem();
					chatItem.MessageText = rs.getString("MessageText");
					chatItem.DateTimeText = rs.getString("DateTimeText");
					chatItem.SentFromUserID = rs.getString("SentFromUserID");
					chatItem.SentFromUserName = rs.getString("SentFromUserName");
					
					TeamChatItemListTemp.add(chatItem);
				}
            }
			catch (Exception ex) { } 
			
			return "";
		}
		
		protected void onPostExecute(String result) { 
			// A null temp list means the task failed before the query ran. The current list and
			// view are then left as they were.
			if (TeamChatItemListTemp != null) {
				TeamChatItemList = TeamChatItemListTemp;
				
				// The fragment may have been detached by the time the task finishes.
				if (getActivity() != null) {
					//Enable adapter and listview click
					TeamChatItemAdapter adapter = new TeamChatItemAdapter(getActivity(), R.layout.listview_item_teamchat,
	                		TeamChatItemList.toArray(new TeamChatItem[TeamChatItemList.size()]));
				
					if(TeamChatListView != null) {
					    TeamChatListView.setAdapter(adapter);
					    TeamChatListView.setItemsCanFocus(false);
					    TeamChatListView.setClickable(true);
					    TeamChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					        	// position is checked against the current list, which a newer
					        	// reload may have made shorter. With 3 items, positions 0 to 2
					        	// copy their text and 3 or higher do nothing.
					        	if ((TeamChatItemList.size() - 1 >= position)) {
					        		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					        		ClipData clip = ClipData.newPlainText("TeamChat", TeamChatItemList.get(position).MessageText);
					        		clipboard.setPrimaryClip(clip);
					        		
					        		Toast.makeText(getActivity(), "Message copied to clipboard", Toast.LENGTH_SHORT).show();
					        	}
					        }
					    });
					    
					    ScrollListToBottom();
					    // The send spinner is hidden here, so it only goes away once a reload
					    // reaches this point. SendMessageTask always starts such a reload.
					    SendProgressBar.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Posting defers the selection until the list has laid out the new adapter, and
	 * setSelection(count - 1) brings the newest row into view. Empty lists are skipped because
	 * count - 1 would be -1.
	 */
	private void ScrollListToBottom() {
		if (TeamChatListView.getCount() > 0) {
			TeamChatListView.post(new Runnable() {
		        @Override
		        public void run() {
		        	TeamChatListView.setSelection(TeamChatListView.getCount() - 1);
		        }
			});
		}
	}
	
	private class SendMessageTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... args) {
			try {
				SQLConnection Connection = new SQLConnection(getActivity());
				// When Execute returns true, an empty result signals success. A false result or
				// any exception falls through to return args[2], the original text, which
				// onPostExecute treats as a failure.
				if (Connection.Execute(String.format(getActivity().getString(R.string.sql_insert_team_chat),
						args[0], "NULL",
						args[1]))) return "";
			}
			catch (Exception ex) { } 
			return args[2];
		}
		
		protected void onPostExecute(String result) { 
			if (!result.equals("")) {
				// not sent: the message goes back into the box
				MessageEditText.setText(result);
				Toast.makeText(getActivity(), "The message was not sent", Toast.LENGTH_LONG).show();
			}
			// The reload runs after both success and failure, and it is also what hides the send
			// spinner.
			FillTeamChat();
		}
	}
	
	class ButtonClick implements View.OnClickListener {
		public void onClick(View v) {
			// One listener could serve several buttons, but only SendButton triggers a send.
			if (v == SendButton)
				SendMessage();
		}
	}
}
