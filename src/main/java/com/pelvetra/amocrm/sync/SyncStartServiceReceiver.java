/*
 * Starts the sync-all action of AmoService when any broadcast arrives, but only if automatic sync
 * is on and enough time has passed since the last sync recorded in preferences.
 */
package com.pelvetra.amocrm.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvetra.amocrm.AmoService;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;

public class SyncStartServiceReceiver extends BroadcastReceiver {
    final String TAG = SyncStartServiceReceiver.class.getName();
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(context);
        int syncFreq = sph.getSyncFrequency() / 1000;
        // The frequency is divided by 1000 before the comparison, and a result of zero or less
        // turns the check off. Example: a frequency of 60000 gives 60; with a timestamp of 1000
        // and a last sync of 939, 1000 - 939 - 1 = 60 reaches it.
        if (syncFreq > 0 && AmoAccount.getTimeStamp() - sph.getLastSyncTime() - 1 >= syncFreq) {
            // From Lollipop on, a service must be started with an explicit intent that names its
            // class; older versions take an intent that carries only the action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent startsrv = new Intent(context,AmoService.class);
                startsrv.setAction(AmoService.ACTION_SYNC_ALL);
                context.startService(startsrv);
            } else {
                context.startService(new Intent(AmoService.ACTION_SYNC_ALL));
            }
        }
    }
}
