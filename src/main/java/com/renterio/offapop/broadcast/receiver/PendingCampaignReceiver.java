/*
 * Receives the 10:00 and 19:00 alarms that BootReceiver sets and passes each intent unchanged to
 * PendingCampaign.enqueue.
 */
package com.renterio.offapop.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renterio.offapop.services.PendingCampaign;

public class PendingCampaignReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        PendingCampaign.enqueue(context, intent);
    }



}
