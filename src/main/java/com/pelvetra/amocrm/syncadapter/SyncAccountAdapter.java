package com.pelvetra.amocrm.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.pelvetra.amocrm.AmoService;

/**
 * Sync adapter of the system account: a sync the system asks for runs the app's full sync.
 */
public class SyncAccountAdapter extends AbstractThreadedSyncAdapter {

    /**
     * autoInitialize is passed straight to the base adapter.
     */
    public SyncAccountAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Starts the full sync in AmoService with an explicit component, as SyncStartServiceReceiver
     * does; the service does the work on its own thread.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Intent intent = new Intent(getContext(), AmoService.class);
        intent.setAction(AmoService.ACTION_SYNC_ALL);
        // Returns as soon as the service is started and leaves syncResult unfilled, so the
        // system's sync ends before the app's does.
        getContext().startService(intent);
    }
}
