/*
 * Polls the database every 20 seconds for the newest chat message visible to the stored employee
 * and posts a notification when that message is newer than the last one seen. An alarm, or
 * AlarmReceiver, starts the service. onHandleIntent compares the queried TeamChatID with
 * LastTeamChatID in the "MySettings" preferences and applies the team and private alert switches.
 * It then records the new ID, notifies and broadcasts BROADCAST_NEW_TEAM_CHAT. Each path after the
 * query returns ends in createNextAlarm, which re-arms an alarm that starts this service again, so
 * the polling keeps itself going as a chain.
 */
package com.norvatro.shopmanagement;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.sql.ResultSet;

public class AlarmIntentService extends IntentService {

    /**
     * Action string of the broadcast sent after each notification, so any receiver registered for
     * it can react to a new message.
     */
    public static final String BROADCAST_NEW_TEAM_CHAT = "com.norvatro.shopmanagement.broadcast.teamchat";

    /**
     * Holds the most recently broadcast intent and is reassigned before every send.
     */
    Intent intent;

    public AlarmIntentService(){
        super("");
    }


    /**
     * Runs on the IntentService worker thread, so the blocking database query here stays off the
     * main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Context context = getApplication().getApplicationContext();

        if (context != null) {



            SharedPreferences sp = context.getSharedPreferences
                    ("MySettings",
                            Context.MODE_PRIVATE);

            // Defaults to 0, so on the first run any message with a positive ID counts as new.
            int LastTeamChatID = sp.getInt("LastTeamChatID", 0);


            // Stored as a string and defaulting to "0". It fills the format placeholder of the SQL
            // resource string, so the query selects the last message for this employee.
            String MobileUserEmployeeID = sp.getString("MobileUserEmployeeID", "0");


            String SQL = String.format(context.getString(R.string.sql_select_team_chat_last_message), MobileUserEmployeeID);
            SQLConnection sqlConnection = new SQLConnection(context);
            ResultSet rs = sqlConnection.Fill(SQL);
            try {


                // Only the first row is read. With no row there is nothing to do apart from
                // re-arming the alarm below.
                if (rs.next()) {


                    int NewTeamChatID = rs.getInt("TeamChatID");
                    // Worked example: stored 40 and the query returns 42, so a notification is
                    // posted and 42 is stored; if 42 comes back on the next poll, nothing happens.
                    if (NewTeamChatID > LastTeamChatID) {

                        boolean ShowAlertsTeamChat = sp.getBoolean("ShowAlertsTeamChat", true);
                        boolean ShowAlertsPrivateChat = sp.getBoolean("ShowAlertsPrivateChat", true);

                        int NewIsPrivateChat = rs.getInt("IsPrivateChat");
                        // A suppressed message returns before LastTeamChatID is saved, so it is
                        // checked again on each poll and is notified once the matching switch is
                        // turned back on. The return skips the createNextAlarm at the end, hence
                        // the explicit call. IsPrivateChat values other than 0 and 1 pass both
                        // checks.
                        if (ShowAlertsTeamChat == false && NewIsPrivateChat == 0) {
                            createNextAlarm();
                            return;
                        }
                        if (ShowAlertsPrivateChat == false && NewIsPrivateChat == 1) {
                            createNextAlarm();
                            return;
                        }


                        // The ID is committed before the notification is built, so if building or
                        // posting later throws, the same message is not notified again on the next
                        // poll.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("LastTeamChatID", NewTeamChatID);
                        editor.commit();

                        // This title is used when the sender name is an empty string.
                        String NotificationTitle = "New Team Chat Message";
                        if (!rs.getString("SentFromUserName").equals(""))
                            NotificationTitle = rs.getString("SentFromUserName");

                        Intent mainActivityIntent = new Intent(context, MainActivity.class);
                        // Tells MainActivity which drawer fragment to open when the notification
                        // is tapped.
                        mainActivityIntent.putExtra("FragmentNumber", Constants.DRAWER_MAIN_TEAMCHAT);


                        // Big-text style shows the full message when the notification is expanded,
                        // while setContentText gives the one-line collapsed form.
                        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                        bigStyle.bigText(rs.getString("MessageText"));


                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(NotificationTitle)
                                .setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setStyle(bigStyle)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setLights(Color.GREEN, 300, 100)
                                .setContentText(rs.getString("MessageText"));


                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // refreshes its extras each time.
                        PendingIntent the_chat_intent =
                                PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        builder.setContentIntent(the_chat_intent);


                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        // The fixed notification ID 0 means each new message replaces the previous
                        // notification instead of stacking.
                        notificationManager.notify(0, builder.build());
                        {


                            this.intent = new Intent(BROADCAST_NEW_TEAM_CHAT);
                            sendBroadcast(this.intent);
                        }
                    }
                    else if(NewTeamChatID < LastTeamChatID){
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("LastTeamChatID", NewTeamChatID);
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                Log.d("", "");
            }


            createNextAlarm();

        }
    }

/**
 * Schedules the next run 20 seconds (20000 ms) ahead with setAlarmClock, which needs API 21. Below
 * Lollipop nothing is scheduled, so polling stops after this run. Because getService uses request
 * code 0 with FLAG_UPDATE_CURRENT, each call replaces the alarm set before instead of adding
 * another. The same PendingIntent also serves as the alarm clock's show intent.
 */
private void createNextAlarm() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, AlarmIntentService.class);

        PendingIntent alarmPendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                System.currentTimeMillis() + 20000, alarmPendingIntent), alarmPendingIntent);
    }
}

}
