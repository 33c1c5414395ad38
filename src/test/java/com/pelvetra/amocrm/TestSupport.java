package com.pelvetra.amocrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.sync.LoginHandler;
import com.pelvetra.amocrm.ui.activities.LoginActivity;
import com.pelvetra.stubserver.CrmServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests that run against the server replacement. */
public final class TestSupport {
    public static final String LOGIN = "solo@example.com";
    public static final String PASSWORD = "solo-pass";

    private TestSupport() {
    }

    /** The server replacement, started once in this JVM and reset to its seed. */
    public static CrmServer server() throws Exception {
        // start() gives back the instance an earlier test in this JVM started, with that test's
        // changes, so the seed is loaded again here.
        CrmServer server = CrmServer.start();
        server.reset();
        return server;
    }

    /**
     * Signs in as the seed's one-account user through the app's own LoginHandler, then runs the
     * first full sync through AmoService, as the start after a sign-in does.
     */
    public static AmoAccount signInAndSync() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        new LoginHandler(login, LOGIN, PASSWORD) {
            @Override
            public void showProgress() {
            }
        }.run();
        // Null after 10 s means no next screen was started; the latest toast usually carries the
        // app's reason, so it goes into the message.
        Intent next = Start.awaitNextActivity(10000);
        if (next == null) {
            throw new IllegalStateException("sign-in did not finish: " + ShadowToast.getTextOfLatestToast());
        }
        // Robolectric records startService() without running it, so the first sync is run here, on
        // the test thread.
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        return AmoAccount.getInstance(RuntimeEnvironment.getApplication(), true);
    }

    /**
     * Runs the service's work for the next intent with this action that the app started (the
     * ones started before it are passed over); false when the app started none.
     */
    public static boolean runStartedService(String action) {
        Intent intent;
        // Each call takes the intent off the queue, so the ones passed over are gone for later
        // calls too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                TestamocrmApp.handle(intent);
                return true;
            }
        }
        return false;
    }
}
