package com.cyrolia.anpod.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.cyrolia.anpod.SET_UPDATE and schedules the daily fetch of the newest pictures.
 * The same PendingIntent each time, so a new broadcast replaces the alarm rather than adding one.
 */
public class UpdateScheduler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent update = new Intent(context, PictureService_.class);
        update.setAction(PictureService.GET_RECENT);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, update, 0);

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
