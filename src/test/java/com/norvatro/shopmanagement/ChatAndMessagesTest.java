/*
 * Tests team and private chat, customer text messages, and the labor-tracking sign-in and time
 * clock under Robolectric, checking the views and toasts, the database through scalar, and the
 * texts WebServices records as sent. The @Before method signs in employee 2, so every message
 * these tests send should carry 2 as its sender. Failure paths are reached by changing preferences
 * mid-test, pointing IpAddress at another address or LocationID at a location that lacks the
 * shop's phone, and by leaving required fields empty.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatro.shopserver.WebServices;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChatAndMessagesTest extends ShopTestBase {

	@Before
	public void signedIn() {
		// employee 2 is the sender expected in SentFromUserID below
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic").commit();
	}

	@Test
	public void chatListHasTheTeamAndEachColleague() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("FragmentNumber", Constants.DRAWER_MAIN_TEAMCHAT)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.ChatListView);
		waitFor(() -> list.getAdapter() != null);
		// exactly two rows, the team chat and then the one colleague; clicking the colleague
		// starts ChatActivity with that user's ID
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Team Chat", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Line1TextView)).getText().toString());
		assertEquals("Alex Writer", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.Line1TextView)).getText().toString());
		shadowOf(list).performItemClick(1);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1", chat.getStringExtra("ChattingWithUserID"));
	}

	private ChatActivity chatWith(String id, String name) {
		return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("ChattingWithUserID", id).putExtra("ChattingWithName", name)).setup().get();
	}

	@Test
	public void teamChatSendsToEveryoneAndShowsTheMessage() throws Exception {
		// ID -1 is the team chat: the title is the bare name and the stored message has no
		// recipient, while a colleague's ID gives a Chatting with title and that ID as recipient
		ChatActivity chat = chatWith("-1", "Team Chat");
		assertEquals("Team Chat", chat.getActionBar().getTitle().toString());
		((EditText) chat.findViewById(R.id.MessageEditText)).setText("Bay 2 is free");
		chat.findViewById(R.id.SendButton).performClick();
		ListView list = (ListView) chat.findViewById(R.id.TeamChatListView);
		// waits for the sent message to be listed as the only entry
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Bay 2 is free", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.MessageTextView)).getText().toString());
		assertEquals(null, scalar("SELECT SentToUserID FROM BOT.BOT_TeamChat WHERE MessageText = 'Bay 2 is free'"));
		assertEquals("2", scalar("SELECT SentFromUserID FROM BOT.BOT_TeamChat WHERE MessageText = 'Bay 2 is free'"));
	}

	@Test
	public void privateChatGoesOnlyToTheColleague() throws Exception {
		ChatActivity chat = chatWith("1", "Alex Writer");
		assertEquals("Chatting with Alex Writer", chat.getActionBar().getTitle().toString());
		((EditText) chat.findViewById(R.id.MessageEditText)).setText("Need the keys to the Civic");
		chat.findViewById(R.id.SendButton).performClick();
		waitFor(() -> "1".equals(scalar("SELECT SentToUserID FROM BOT.BOT_TeamChat WHERE MessageText = 'Need the keys to the Civic'")));
		// a new team chat screen lists nothing, so private messages are kept out of the team view
		ListView team = (ListView) chatWith("-1", "Team Chat").findViewById(R.id.TeamChatListView);
		waitFor(() -> team.getAdapter() != null);
		assertEquals("a private message is not in the team chat", 0, team.getAdapter().getCount());
	}

	@Test
	public void teamChatMessageThatIsNotSavedIsPutBack() throws Exception {
		// a bare host activity and commitNow give the fragment a view at once, without the chat
		// screen around it
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		TeamChatFragment fragment = new TeamChatFragment();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// switched after the fragment is created, so only the send goes to the other address and
		// fails; the toast appears and the typed text stays in the box
		prefs().edit().putString("IpAddress", "127.0.0.2").commit();
		EditText box = (EditText) fragment.getView().findViewById(R.id.MessageEditText);
		box.setText("Bay 3 is free");
		fragment.getView().findViewById(R.id.SendButton).performClick();
		waitFor(() -> "The message was not sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Bay 3 is free", box.getText().toString());
		// restores the address the other tests use
		prefs().edit().putString("IpAddress", "127.0.0.1").commit();
	}

	@Test
	public void emptyMessageIsNotSent() throws Exception {
		ChatActivity chat = chatWith("-1", "Team Chat");
		chat.findViewById(R.id.SendButton).performClick();
		// with nothing sent there is no condition to wait for, so a fixed pause and a main-looper
		// idle give any send a chance to land before rows are counted
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("0", scalar("SELECT COUNT(*) FROM BOT.BOT_TeamChat"));
	}

	@Test
	public void textMessageGoesToTheCustomersPhone() throws Exception {
		TextMessageActivity text = Robolectric.buildActivity(TextMessageActivity.class, new Intent(app, TextMessageActivity.class)
				.putExtra("CustID", "2").putExtra("MessageText", "Your truck is ready")).setup().get();
		EditText phone = (EditText) text.findViewById(R.id.TextMessagePhoneEditText);
		// the field fills from customer 2's record, formatted; tapping it offers other numbers,
		// and item 1 puts plain digits in the field
		waitFor(() -> phone.getText().toString().equals("(555) 010-4455"));
		phone.performClick();
		waitFor(() -> dialogTitled("Change Phone Number") != null);
		shadowOf(dialogTitled("Change Phone Number")).clickOnItem(1);
		assertEquals("5550109900", phone.getText().toString());
		text.findViewById(R.id.TextMessageSendImageButton).performClick();
		// the service records each text as digits/body, the send is logged in
		// BOT_Text_Transaction, and the screen then finishes
		waitFor(() -> WebServices.texts.contains("5550109900/Your truck is ready"));
		waitFor(() -> "Your truck is ready".equals(scalar("SELECT TextMessage FROM BOT.BOT_Text_Transaction WHERE PhoneNum = '5550109900'")));
		assertTrue(text.isFinishing());

		TextMessageActivity filledIn = Robolectric.buildActivity(TextMessageActivity.class, new Intent(app, TextMessageActivity.class)
				.putExtra("CustID", "3").putExtra("MessageText", "Your car is ready")).setup().get();
		// customer 3's formatted number is sent as its ten digits, without choosing another
		waitFor(() -> ((EditText) filledIn.findViewById(R.id.TextMessagePhoneEditText)).getText().toString().equals("(555) 010-7788"));
		filledIn.findViewById(R.id.TextMessageSendImageButton).performClick();
		waitFor(() -> WebServices.texts.contains("5550107788/Your car is ready"));
		waitFor(() -> "Your car is ready".equals(scalar("SELECT TextMessage FROM BOT.BOT_Text_Transaction WHERE PhoneNum = '5550107788'")));
	}

	@Test
	public void textMessageTheServiceRefusesIsNotReportedSent() throws Exception {
		TextMessageActivity text = Robolectric.buildActivity(TextMessageActivity.class, new Intent(app, TextMessageActivity.class)
				.putExtra("CustID", "3").putExtra("MessageText", "Your car is ready")).setup().get();
		// waits for the phone so that the LocationID change below applies to the send only
		waitFor(() -> ((EditText) text.findViewById(R.id.TextMessagePhoneEditText)).getText().length() > 0);
		// a location without the shop's phone: the messaging service refuses the text
		prefs().edit().putString("LocationID", "9").commit();
		text.findViewById(R.id.TextMessageSendImageButton).performClick();
		// the service's refusal surfaces as this toast in place of the sent path
		waitFor(() -> "The text message could not be sent".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void textMessageWithoutABodyIsRefused() throws Exception {
		TextMessageActivity text = Robolectric.buildActivity(TextMessageActivity.class, new Intent(app, TextMessageActivity.class)
				.putExtra("CustID", "3")).setup().get();
		waitFor(() -> ((EditText) text.findViewById(R.id.TextMessagePhoneEditText)).getText().length() > 0);
		// refused at once: the toast is checked without waiting and the screen stays open
		text.findViewById(R.id.TextMessageSendImageButton).performClick();
		assertEquals("Please fill out all of the fields...", ShadowToast.getTextOfLatestToast());
		assertTrue(!text.isFinishing());
	}

	@Test
	public void laborTrackingSignInThenClockInFromTheUserSlot() throws Exception {
		// a successful sign-in finishes the screen with RESULT_OK
		LPMLoginActivity login = Robolectric.buildActivity(LPMLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ClientEditText)).setText("mainst");
		((EditText) login.findViewById(R.id.UserEditText)).setText("pat");
		((EditText) login.findViewById(R.id.PasswordEditText)).setText("secret");
		login.findViewById(R.id.OKButton).performClick();
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// with LPMEnable set, the user page is titled LPM and its clock label flips from Clock In
		// to Clock Out after the clock button is pressed
		prefs().edit().putBoolean("LPMEnable", true).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("FragmentNumber", Constants.DRAWER_MAIN_USER)).setup().get();
		assertEquals("LPM", activity.getTitle().toString());
		TextView clock = (TextView) activity.findViewById(R.id.ClockTextView);
		waitFor(() -> clock.getText().toString().equals("Clock In"));
		activity.findViewById(R.id.ClockImageButton).performClick();
		waitFor(() -> clock.getText().toString().equals("Clock Out"));
	}

	@Test
	public void laborTrackingSignInWithAnAmpersandInThePassword() throws Exception {
		// a password containing an ampersand must still sign in, which the screen finishing
		// confirms
		LPMLoginActivity login = Robolectric.buildActivity(LPMLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ClientEditText)).setText("mainst");
		((EditText) login.findViewById(R.id.UserEditText)).setText("pat");
		((EditText) login.findViewById(R.id.PasswordEditText)).setText("&pat2024");
		login.findViewById(R.id.OKButton).performClick();
		waitFor(login::isFinishing);
	}

	@Test
	public void leavingTheLaborScreenWhileTheClockEventRunsDoesNotCrash() throws Exception {
		// labor-tracking credentials are preset, so the user page can clock without the sign-in
		// screen
		prefs().edit().putBoolean("LPMEnable", true).putString("LPMClient", "mainst").putString("LPMUser", "pat").putString("LPMPassword", "secret").commit();
		org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("FragmentNumber", Constants.DRAWER_MAIN_USER)).setup();
		TextView clock = (TextView) main.get().findViewById(R.id.ClockTextView);
		waitFor(() -> clock.getText().length() > 0);
		main.get().findViewById(R.id.ClockImageButton).performClick();
		// the activity is destroyed while the clock request may still be running; the test passes
		// if the pool then drains without the task's completion failing
		main.pause().stop().destroy();
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	@Test
	public void laborTrackingRefusesAnEmptyPassword() throws Exception {
		LPMLoginActivity login = Robolectric.buildActivity(LPMLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ClientEditText)).setText("mainst");
		((EditText) login.findViewById(R.id.UserEditText)).setText("pat");
		// no password typed: a toast, and the screen stays open
		login.findViewById(R.id.OKButton).performClick();
		waitFor(() -> "Invalid username/password. . . ".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!login.isFinishing());
	}
}
