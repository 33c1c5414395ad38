package com.pelvetra.amocrm.utils.log;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelvetra.amocrm.amocrmApp;

import java.io.File;
import java.util.ArrayList;

public class MailLogTask {

    /**
     * Opens an e-mail app with the log files attached; the user picks the app and the address.
     */
    public static void sendMail(Activity activity) {
        // Flushes what was written so far; the log reopens on the next line.
        Log.close();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File f : Log.getLogFiles(activity)) {
            uris.add(Uri.fromFile(f));
        }

        Intent intent;
        // Several files need ACTION_SEND_MULTIPLE with a list; one goes as a single EXTRA_STREAM;
        // with none the mail opens without an attachment.
        if (uris.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            if (uris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }
        // message/rfc822 narrows the chooser to e-mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "CRM Android log, v." + amocrmApp.getVersionCode());
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
