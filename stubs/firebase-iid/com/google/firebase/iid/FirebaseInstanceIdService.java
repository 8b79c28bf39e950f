package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService of the old firebase-iid library,
 * which no served firebase-iid holds any more (new tokens now reach
 * FirebaseMessagingService.onNewToken). Only what the app's subclass needs: a Service that binds
 * nothing.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
