/*
 * Passes each received broadcast intent unchanged to StoreFencing.enqueue; nothing else is done
 * here.
 */
package com.renterio.offapop.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renterio.offapop.services.StoreFencing;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StoreFencing.enqueue(context, intent);
    }

}
