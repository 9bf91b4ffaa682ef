/*
 * After the device finishes booting, re-creates the app's daily repeating alarms, which the system
 * does not keep across a reboot. These are an offer reminder at 9:00, weekday and weekend login
 * reminders at hours saved in appDetails_pref, pending-campaign reminders at 10:00 and 19:00, and
 * a geofencing check at 10:30. Each alarm has its own request code (0, 1, 2, 3, 4, 6), so
 * PendingIntents to the same target stay distinct rather than replacing one another.
 * FLAG_UPDATE_CURRENT lets a later boot reuse them, and flags in the reminder preferences record
 * which alarms were set.
 */
package com.renterio.offapop.broadcast.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.renterio.offapop.services.LoginReminderWeekdayService;
import com.renterio.offapop.services.LoginReminderWeekendService;
import com.renterio.offapop.services.OfferReminder;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Filled in by onReceive before any scheduling. scheduleGeofencing writes through
     * reminderEditor, so it can only run after onReceive has created it.
     */
    SharedPreferences reminderPrefs,appDetailsPrefs;
    SharedPreferences.Editor reminderEditor;

    /**
     * Sets a daily inexact alarm at hourOfDay:00 (from tomorrow once today's has passed) that
     * starts a login reminder service. Code 1 picks the weekday service and any other code the
     * weekend one. The code is also the PendingIntent request code.
     */
    private void scheduleServiceReminder(Context context, String action, int hourOfDay, int code){

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        // An hour already past today would fire at once: the first alarm is then tomorrow's.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        PendingIntent pendingIntent;
        Intent intent;
        if(code == 1) {
            intent = new Intent(context,LoginReminderWeekdayService.class);
            intent.setAction(action);
        }else {
            intent = new Intent(context,LoginReminderWeekendService.class);
            intent.setAction(action);
        }

        // From Android O a background app may not start a plain service, so the alarm starts it as
        // a foreground service instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context,code,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // INTERVAL_HOUR*24 is 86,400,000 ms, one day. Inexact repeating lets the system shift and
        // batch deliveries, so the reminder may arrive later than hourOfDay.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR*24, pendingIntent);

    }

    /**
     * Daily inexact broadcast to PendingCampaignReceiver at hourOfDay:00, with code as its request
     * code. Codes 3 and 4 keep the 10:00 and 19:00 alarms separate. For example, at 20:15 hour 19
     * has passed, so that alarm first fires at 19:00 tomorrow.
     */
    private void scheduleCampaignReminder(Context context, int hourOfDay, int code){

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        // An hour already past today would fire at once: the first alarm is then tomorrow's.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }


        Intent intent = new Intent(context,PendingCampaignReceiver.class);
        PendingIntent pendingIntent =PendingIntent.getBroadcast(context,code ,intent,PendingIntent.FLAG_UPDATE_CURRENT);


        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR*24, pendingIntent);


    }

    /**
     * Unlike the other schedulers, this keeps today's 10:30 even after it has passed. AlarmManager
     * delivers an alarm whose trigger time is already past right away, so a boot after 10:30 runs
     * the geofencing check at once and then daily.
     */
    private void scheduleGeofencing(Context context){

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE,30);
        calendar.set(Calendar.SECOND,0);


        Intent intent = new Intent(context,AddFencingReceiver.class);
        PendingIntent pendingIntent =PendingIntent.getBroadcast(context,6 ,intent,PendingIntent.FLAG_UPDATE_CURRENT);


        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR*24, pendingIntent);
        reminderEditor.putBoolean("geofencing_trigger",true);
        reminderEditor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaches this receiver without scheduling anything.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            reminderPrefs = context.getSharedPreferences("reminder", Context.MODE_PRIVATE);
            reminderEditor = reminderPrefs.edit();
            appDetailsPrefs = context.getSharedPreferences("appDetails_pref",Context.MODE_PRIVATE);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY,9);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            // An hour already past today would fire at once: the first alarm is then tomorrow's.
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Request code 0 with OfferReminder, using the same Android O split as
                // scheduleServiceReminder.
                pendingIntent = PendingIntent.getForegroundService(context, 0, new Intent(context, OfferReminder.class), PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getService(context, 0, new Intent(context, OfferReminder.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR*24, pendingIntent);
            reminderEditor.putBoolean("reminder_set", true);
            reminderEditor.apply();


//            Reminder for Server Login Weekday
            int saveTime = appDetailsPrefs.getInt("weekdayTime",20);
            scheduleServiceReminder(context,"weekdayTime",saveTime,1);

//            Reminder for Server Login Weekend
            saveTime = appDetailsPrefs.getInt("weekendTime",9);
            scheduleServiceReminder(context,"weekendTime",saveTime,2);

//            Reminder for pending campaigns at 10 AM
            scheduleCampaignReminder(context,10,3);

//            Reminder for pending campaigns at 7 PM
            scheduleCampaignReminder(context,19,4);
            // Committed once, after both campaign alarms are in place.
            reminderEditor.putBoolean("pending_campaign_reminder",true);
            reminderEditor.apply();

//            Geofencing check everyday
            scheduleGeofencing(context);

        }
    }
}
