/*
 * Reads settings from the private shared-preferences store named MySettings; the location ID is an
 * empty string when none has been saved.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings
{
    private static SharedPreferences getSetting(Context context)
    {
        return context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
    }

    public static String getLocationID(Context context)
    {
        SharedPreferences settings = getSetting(context);
        return settings.getString("LocationID", "");
    }
}
