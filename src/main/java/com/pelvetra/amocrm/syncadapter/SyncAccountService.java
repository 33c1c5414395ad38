/*
 * Exposes one SyncAccountAdapter, shared by every instance of this service, to the system sync
 * framework. The lock makes creation happen at most once even if onCreate runs concurrently, and
 * onBind hands out that adapter's binder.
 */
package com.pelvetra.amocrm.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncAccountService extends Service {
	private static final Object sSyncAdapterLock = new Object();
    private static SyncAccountAdapter sSyncAdapter = null;
    private static final String TAG = SyncAccountService.class.getName();

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAccountAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

}
