/*
 * Lists the conversations the device user can open: one team-chat row first, then a row per
 * private conversation, and opens ChatActivity for the tapped row. fillChatList chains two
 * queries, the team query's completion starting the private query, and only the second completion
 * builds the adapter, so both results land in one shared list in that order. Refreshes run on
 * resume and on the teamchat broadcast; the receiver is registered in onCreateView and
 * unregistered in onDestroy.
 */
package com.norvatro.shopmanagement;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class ChatListFragment extends Fragment {

	ListView ChatListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
		getActivity().setTitle("Chat");
		
		Typeface CustomFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(rootView, CustomFont);
		
		ChatListView = (ListView)rootView.findViewById(R.id.ChatListView);
		
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter(
				"com.norvatro.shopmanagement.broadcast.teamchat"));

		return rootView;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fillChatList();
		}
	};

	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onResume() {
		fillChatList();
		super.onResume();
	}

	private void fillChatList() {

		String CurrentEmployeeID = getActivity().getSharedPreferences("MySettings",
				Context.MODE_PRIVATE).getString("MobileUserEmployeeID", "");

		// A new list per refresh, shared by both completion listeners and the click handler, so
		// clicks always read the list behind the adapter they belong to.
		final ArrayList<ChatListItem> chatList = new ArrayList<ChatListItem>();
		
		SQLHelper SQL = new SQLHelper(getActivity());
		SQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			public void onQueryComplete(CDataRowSet rowset) {
				
				// A null team result stops the chain here: the private query never runs and the
				// old adapter stays.
				if (rowset != null) {

					try {

						// Only the first team row is read; it gets ID "-1", which ChatActivity
						// takes to mean team chat.
						if (rowset.next()) {
							
							ChatListItem chatListItem = new ChatListItem();

							chatListItem.isTeam = true;
							chatListItem.EmployeeID = "-1";
							chatListItem.EmployeeName = "Team Chat";
							chatListItem.LastTeamChatID = rowset
									.getString("LastTeamChatID");
							chatListItem.MessageText = rowset
									.getString("MessageText");
							chatListItem.DateTimeStamp = rowset
									.getString("DateTimeStamp");
							chatList.add(chatListItem);

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Started only after the team row has been added, which keeps the team entry
					// at position 0.
					SQLHelper UserSQL = new SQLHelper(getActivity());
					UserSQL.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
						public void onQueryComplete(CDataRowSet rowset) {
							
							// A null private result leaves the list view untouched, even though a
							// team row may already be in chatList.
							if (rowset != null) {

								try {

									while (rowset.next()) {
										
										ChatListItem chatListItem = new ChatListItem();

										chatListItem.isTeam = false;
										chatListItem.EmployeeID = rowset
												.getString("EmployeeId");
										chatListItem.EmployeeName = rowset
												.getString("EmployeeName");
										chatListItem.LastTeamChatID = rowset
												.getString("LastTeamChatID");
										chatListItem.MessageText = rowset
												.getString("MessageText");
										chatListItem.DateTimeStamp = rowset
												.getString("DateTimeStamp");
										chatList.add(chatListItem);

									}

								} catch (Exception e) {
									e.printStackTrace();
								}

								// create the adapter
								ChatListItemAdapter adapter = new ChatListItemAdapter(
										getActivity(),
										R.layout.listview_item_chat_selection,
										chatList.toArray(new ChatListItem[chatList
												.size()]));
								
								ChatListView.setAdapter(adapter);
								
								// assign the listview items click listener
								ChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> adapterView, View view,
											int position, long id) {

										// The tapped position is checked against the list size
										// before use.
										if ((chatList.size() - 1) >= position) {
											
											Bundle b = new Bundle();
											// Keys match what ChatActivity reads from its extras.
											b.putString("ChattingWithUserID", chatList.get(position).EmployeeID);
											b.putString("ChattingWithName", chatList.get(position).EmployeeName);
							                Intent activity2Intent = new Intent(getActivity(), ChatActivity.class);
							                activity2Intent.putExtras(b); 
							                startActivity(activity2Intent);

										}
									}
								});

							}
							
						}
					});
					// Formatted with the device's own employee ID, which is an empty string when
					// no user is assigned.
					UserSQL.fill( String.format(getString(R.string.sql_select_chat_list_private), CurrentEmployeeID) );

				}
				
			}
		});
		SQL.fill( getString(R.string.sql_select_chat_list_team) );

	}

}
