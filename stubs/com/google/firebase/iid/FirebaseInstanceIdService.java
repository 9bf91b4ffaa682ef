/*
 * Only an explicit start runs onTokenRefresh; FirebaseInstanceId here never starts it when it
 * makes a token.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceIdService: a Service whose
 * onTokenRefresh() runs (on a worker thread, as in the real SDK) each time it is started, e.g. by the
 * com.google.firebase.INSTANCE_ID_EVENT intent. Subclasses override onTokenRefresh().
 */
public class FirebaseInstanceIdService extends Service {

    public FirebaseInstanceIdService() {
        super();
    }

    /** Called when the install's token is (re)made; the base does nothing. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onTokenRefresh();
                } finally {
                    stopSelf(startId);
                }
            }
        }, "FirebaseInstanceIdService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
