package com.renterio.offapop.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renterio.offapop.services.AddGeoFencing;

// Receives the daily 10:30 alarm set up in BootReceiver and passes the intent on to the geofencing work.

public class AddFencingReceiver extends BroadcastReceiver {
    public AddFencingReceiver() {
    }

    /**
     * There is no action check, so any intent delivered here, not only the alarm's, is queued as
     * geofence work.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AddGeoFencing.enqueueGeofenceWork(context, intent);
    }

}
