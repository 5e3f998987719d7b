/*
 * Plain holder for one chat-list row; every field defaults to an empty string or false.
 */
package com.norvatro.shopmanagement;

public class ChatListItem {

	boolean isTeam;
	String EmployeeID;
	String EmployeeName;
	String LastTeamChatID;
	String MessageText;
	String DateTimeStamp;
	
	public ChatListItem() {
		isTeam = false;
		EmployeeID = "";
		EmployeeName = "";
		LastTeamChatID = "";
		MessageText = "";
		DateTimeStamp = "";
	}

}
