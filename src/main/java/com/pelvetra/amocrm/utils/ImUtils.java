/*
 * Opens a Skype URI directly in the Skype app's main activity or, when that package is not
 * installed, opens its store page instead. Both intents carry FLAG_ACTIVITY_NEW_TASK, which lets
 * them start from a context that is not an Activity.
 */
package com.pelvetra.amocrm.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class ImUtils {

    public static void initiateSkypeUri(Context myContext, String mySkypeUri) {

        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            return;
        }

        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);

        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        myContext.startActivity(myIntent);
    }

    private static boolean isSkypeClientInstalled(Context myContext)  {

        PackageManager myPackageMgr = myContext.getPackageManager();

        // getPackageInfo throws NameNotFoundException for an absent package, and that exception is
        // the only sign used for "not installed".
        try {
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    private static void goToMarket(Context myContext) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }
}
