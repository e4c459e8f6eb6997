package com.sonyericsson.android.socialphonebook.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An empty service that cannot be bound.
 */
public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request.
        return null;
    }
}
