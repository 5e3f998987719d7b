/*
 * Starts AlarmIntentService on every broadcast it receives, handing each trigger to the
 * chat-polling service.
 */
package com.norvatro.shopmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        context.startService(new Intent(context, AlarmIntentService.class));

    }
}
