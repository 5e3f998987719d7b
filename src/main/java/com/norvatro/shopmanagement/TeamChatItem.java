/*
 * Holds one chat message's sender, text and time; every field defaults to an empty string.
 */
package com.norvatro.shopmanagement;

public class TeamChatItem {
	String SentFromUserName = "";
	String SentFromUserID = "";
	String MessageText = "";
	String ImageUnique = "";
	String DateTimeText = "";
}
