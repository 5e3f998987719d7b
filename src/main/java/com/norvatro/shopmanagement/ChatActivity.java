/*
 * Shows one conversation, either the team chat or a private chat with one user, as a list, and
 * sends new messages into it. onCreate reads the partner ID from the intent extras and turns the
 * team value "-1" into the text NULL, which is then formatted straight into both the insert and
 * the select SQL. Refreshes happen on resume, on the teamchat broadcast and after a send's insert
 * completes. Each refresh starts a new FillTeamChatTask, which reads rows off the UI thread and
 * swaps a new list and adapter in from onPostExecute.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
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

import net.casper.data.model.CDataRowSet;

public class ChatActivity extends Activity {

	private ListView TeamChatListView;
	private List<TeamChatItem> TeamChatItemList;
	private Activity activity;
	private EditText MessageEditText;
	private Button SendButton;
	/**
	 * Partner ID as text, or the literal NULL for team chat; it is placed verbatim into SQL format
	 * strings, so the NULL token becomes an SQL NULL in the query.
	 */
	private String ChattingWithUserID = "";
	private String ChattingWithName = "";
	private ProgressBar SendProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		activity = this;

		Typeface CustomFont = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), CustomFont);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		// Both extras must be present: a missing ChattingWithUserID leaves null here and the
		// equals check below throws.
		ChattingWithName = extras.getString("ChattingWithName");
		ChattingWithUserID = extras.getString("ChattingWithUserID");
		
		// ChatListFragment gives its team row the ID "-1", so this branch opens team chat and
		// every later query uses NULL instead.
		if(ChattingWithUserID.equals("-1")) {
			ChattingWithUserID = "NULL";
			setTitle("Team Chat");
		} else {
			setTitle("Chatting with " + ChattingWithName);
		}

		TeamChatListView = (ListView) findViewById(R.id.TeamChatListView);
		SendProgressBar = (ProgressBar) findViewById(R.id.SendProgressBar);
		MessageEditText = (EditText) findViewById(R.id.MessageEditText);
		SendButton = (Button) findViewById(R.id.SendButton);
		SendButton.setOnClickListener(new ButtonClick());
		
		// Paired with the unregister in onDestroy; each broadcast with this action triggers a full
		// refresh of the list.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.norvatro.shopmanagement.broadcast.teamchat"));
	}

	class ButtonClick implements View.OnClickListener {
		public void onClick(View src) {

			if (src == SendButton) {
				SendMessage();
			}

		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fillTeamChat();
		}
	};

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onResume() {
		// onCreate does not load messages, so this call also provides the first fill when the
		// activity opens.
		fillTeamChat();
		super.onResume();
	}

	/**
	 * Overrides the Activity title so it is drawn with the custom font through a TypeFaceSpan over
	 * the whole text; onCreate's setTitle calls land here.
	 */
	public void setTitle(CharSequence title) {
		Typeface CustomFont = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(CustomFont), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void fillTeamChat() {
		
		// Runs on the thread pool rather than the serial executor, so refreshes from resume,
		// broadcast and send can overlap; the last one to finish sets the list.
		new FillTeamChatTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "", "" });
	
	}
	
	private void SendMessage() {
		
		String EmployeeID = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("MobileUserEmployeeID", "");
		String MessageStr = MessageEditText.getText().toString();
		
		// Sending needs an employee ID saved in preferences; without one only a toast is shown and
		// the typed text stays in the field.
		if(EmployeeID.equals("")) {
			
			Toast.makeText(activity, "You must assign a user to this device before sending a Team Chat...", Toast.LENGTH_LONG).show();
		
		} else {

			if(!MessageStr.equals("")) {
				
				// Hide soft keyboard
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(MessageEditText.getWindowToken(), 0);

				// The progress bar shown here is hidden by the next refresh's onPostExecute, which
				// the insert's completion listener starts.
				SendProgressBar.setVisibility(ProgressBar.VISIBLE);
				MessageEditText.setText("");
				MessageEditText.clearFocus();
				
				// The completion listener refreshes the list, so the sent message appears once the
				// insert has finished.
				SQLHelper SQL = new SQLHelper(activity);
				SQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
					public void onQueryComplete(CDataRowSet rowset) {
						
						fillTeamChat();
						
					}
				});
				
				// Chat message insert
				SQL.execute( String.format(activity.getString(R.string.sql_insert_team_chat), 
										   EmployeeID,
										   ChattingWithUserID,
										   MessageStr.replace("'", "''"))
				);
				
				// The notification kind follows the same NULL test used for team chat, so other
				// devices refresh the matching view.
				if(ChattingWithUserID.equals("NULL")) {
					
					// Let the other android devices know something has occured in the Team Chat
					new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_TEAMCHAT);
				
				} else {
				
					// Let the other android devices know something has occured in a private chat
					new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRIVATE_CHAT);
				
				}
				
			}

		}

	}

	private class FillTeamChatTask extends AsyncTask<String, Void, String> {
		// each refresh fills its own list; resume, broadcast and send may refresh at once
		private List<TeamChatItem> TeamChatItemListTemp;

		@Override
		protected String doInBackground(String... Values) {
			try {
				// The select is formatted with the partner ID first and this device's employee ID
				// second.
				String EmployeeID = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE)
							.getString("MobileUserEmployeeID", "");
				TeamChatItemListTemp = new ArrayList<TeamChatItem>();

				ResultSet rowset = new SQLConnection(activity)
						.Fill(String.format(getString(R.string.sql_select_team_chat), 
								            ChattingWithUserID, EmployeeID));

				// Each result row becomes one TeamChatItem in result order.
				while (rowset.next()) {
					TeamChatItem D = new TeamChatItem();
					D.MessageText = rowset.getString("MessageText");
					D.DateTimeText = rowset.getString("DateTimeText");
					D.SentFromUserID = rowset.getString("SentFromUserID");
					D.SentFromUserName = rowset.getString("SentFromUserName");
					TeamChatItemListTemp.add(D);
				}

			} catch (Exception e) {

			}

			return "";
		}

		@Override
		protected void onPostExecute(String Result) {
			// The temporary list exists once doInBackground got past its allocation; if the query
			// failed after that, the rows read so far, possibly none, still replace the shown
			// list.
			if (TeamChatItemListTemp != null) {
				// The field is replaced whole, so the click listener below always indexes the list
				// that backs the current adapter.
				TeamChatItemList = TeamChatItemListTemp;

				if (activity != null) {

					TeamChatItemAdapter adapter = new TeamChatItemAdapter(
							activity,
							R.layout.listview_item_teamchat,
							TeamChatItemList
									.toArray(new TeamChatItem[TeamChatItemList
											.size()]));
					if (TeamChatListView != null) {
						TeamChatListView.setAdapter(adapter);
						// assign the listview items click listener
						TeamChatListView.setItemsCanFocus(false);
						TeamChatListView
								.setClickable(true);
						TeamChatListView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> adapterView,
											View view, int position, long id) {

										// Position is checked against the current list size before
										// reading, so a click never indexes past its end.
										if ((TeamChatItemList.size() - 1) >= position) {
											
											ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE); 
											// The message text is copied as plain text under the
											// label TeamChat.
											ClipData clip = ClipData.newPlainText("TeamChat", TeamChatItemList.get(position).MessageText); 
											clipboard.setPrimaryClip(clip);
											
											Toast.makeText(activity, "Message copied to clipboard", Toast.LENGTH_SHORT).show();

										}
									}
								});
						
						ScrollListToBottom();
						
						// Hidden after any refresh that reaches this point, not only after a send.
						SendProgressBar.setVisibility(ProgressBar.GONE);

					}

				}

			}

		}
	}
	
	/**
	 * The selection is posted to the view's queue so it is applied after the adapter change has
	 * been handled; an empty list is skipped, which avoids setSelection(-1).
	 */
	private void ScrollListToBottom() {
		if(TeamChatListView.getCount() > 0) {
			TeamChatListView.post(new Runnable() {
			    @Override
			    public void run() {
			    	TeamChatListView.setSelection(TeamChatListView.getCount() - 1);
			    }
			});
		}
	    
	}

}
