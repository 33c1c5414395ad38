package com.pelvetra.amocrm.utils.trash;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelvetra.amocrm.utils.VersionUpgrade;

/**
 * Developer screen (Settings): converts the stored data of the account from the format of an
 * older app version to the current one, with the same upgrade that runs at start, and closes when
 * it is done; with nothing to convert it closes at once.
 */
public class ConvertAccActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No layout is set: the upgrade dialog is all the screen shows.
        super.onCreate(savedInstanceState);

        VersionUpgrade upgrade = new VersionUpgrade(this);
        // Only the dialog's cancel finishes the screen; without this listener it would stay open,
        // empty, after the upgrade.
        upgrade.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        upgrade.show();
    }
}
