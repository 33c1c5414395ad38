/*
 * Drives the sign-up, sign-in, automatic sign-in at start and sign-out flows under Robolectric.
 * There is no real activity stack, so each test launches an activity with Start.launch and then
 * follows the next started intent with Start.awaitNextActivity. The server replacement logs each
 * request URL, and requests() reads that log to check which paths were hit and that credentials
 * stay out of query strings. The private helpers type into fields, click views found by their text
 * and run the main looper while replies arrive. Only the application, its preferences and the
 * server's request log carry state from one step to the next.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.ui.activities.LoginActivity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.ui.activities.RegisterActivity;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.ui.activities.SplashActivity;
import com.pelvetra.amocrm.ui.activities.TourActivity;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.stubserver.CrmServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Sign-up, sign-in, the automatic sign-in at start and sign-out, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the server replacement is reachable before any activity sends
        // a request.
        TestSupport.server();
    }

    @Test
    @Config(qualifiers = "ru")
    public void registerLandsInTheApp() throws Exception {
        Activity login = Start.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.email, "new.person@example.com");
        login.findViewById(R.id.register_button).performClick();
        // Clicking register does not stay on this screen; it starts RegisterActivity, whose email
        // field must arrive prefilled, as checked below.
        Intent next = Start.awaitNextActivity(10000);
        assertEquals(RegisterActivity.class.getName(), name(next));
        Activity register = Start.launch(next);
        assertEquals("new.person@example.com", ((EditText) register.findViewById(R.id.email)).getText().toString());
        type(register, R.id.name, "New Person");
        type(register, R.id.password, "secret");
        register.findViewById(R.id.register_button).performClick();

        Intent tour = Start.awaitNextActivity(10000);
        assertEquals(TourActivity.class.getName(), name(tour));
        // sent once, the form and its password in the body, none in the URL
        assertEquals(Arrays.asList("/account/api_account_registration.php?type=json"),
                requests(0, "/account/api_account_registration.php"));
        Activity tourActivity = Start.launch(tour);
        next = null;
        // Clicks the tour's next button until an activity starts, at most five times; if nothing
        // starts, name(null) gives null and the splash assertion fails.
        for (int i = 0; i < 5 && next == null; i++) {
            click(tourActivity, R.string.tour_next);
            // getNextStartedActivity removes the intent from the queue, so each loop pass sees
            // only starts caused by its own click.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(SplashActivity.class.getName(), name(next));
        assertEquals(MainActivity.class.getName(), name(launchNext(next)));
        // The account singleton now holds the registered account, so its subdomain shows which
        // account the app entered.
        assertEquals("newperson", AmoAccount.getInstance(RuntimeEnvironment.getApplication()).subdomain);
    }

    @Test
    public void signInWithWrongThenRightPassword() throws Exception {
        Activity login = Start.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        signIn(login, TestSupport.LOGIN, "wrong");
        // The reply is handled asynchronously, so the looper runs until a toast shows up, for up
        // to ten seconds.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        // A refused sign-in starts no activity and leaves the form visible, so the user can retry
        // on the same screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        login.findViewById(R.id.forgot_password).performClick();
        // No locale qualifier is set here, so the English forgot-password URL is the one opened.
        assertEquals(Constants.FORGOT_PASSWORD_URL_EN,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The same activity signs in again; together with the wrong attempt this gives the two
        // api_auth requests counted below.
        signIn(login, TestSupport.LOGIN, TestSupport.PASSWORD);
        assertEquals(SplashActivity.class.getName(), name(Start.awaitNextActivity(10000)));
        // the credential goes in the body, out of the URL
        assertEquals(Arrays.asList("/account/api_auth.php?type=json", "/account/api_auth.php?type=json"),
                requests(0, "/account/api_auth.php"));
        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
        // After a successful sign-in the account id and the password are both stored in
        // preferences; the automatic sign-in in nextStartSignsInByItself depends on that stored
        // credential.
        assertEquals("1001", sph.getAccountId());
        assertEquals(TestSupport.PASSWORD, sph.getCredential().password);
    }

    @Test
    public void aDomainsReplyWithoutADomainKeepsTheDomainsInUse() throws Exception {
        // An empty domains array replaces the usual reply; the sign-in must still reach the splash
        // screen.
        TestSupport.server().answer("api/accounts/domains/", new JSONArray());
        Activity login = Start.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        signIn(login, TestSupport.LOGIN, TestSupport.PASSWORD);
        assertEquals(SplashActivity.class.getName(), name(Start.awaitNextActivity(10000)));
    }

    @Test
    public void aSignInThatTheServerStallsGivesTheFormBack() throws Exception {
        // A long answer makes the server hold this reply for 60 seconds; the loop below waits only
        // 30, so the form has to come back well before the stall ends.
        TestSupport.server().answer("account/api_auth.php", 60000L);
        Activity login = Start.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        signIn(login, TestSupport.LOGIN, TestSupport.PASSWORD);
        View form = login.findViewById(R.id.login_form);
        // Idles the looper every 50 ms until the form is visible again or 30 seconds pass.
        for (long end = System.currentTimeMillis() + 30000; form.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, form.getVisibility());
    }

    @Test
    public void theListThatTheSignInOpensFollowsTheFirstSync() throws Exception {
        Activity login = Start.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        signIn(login, TestSupport.LOGIN, TestSupport.PASSWORD);
        // Follows the sign-in into the splash screen, launches its successor and keeps that
        // MainActivity so its menu can be inspected.
        MainActivity main = (MainActivity) Start.launch(launchNext(Start.awaitNextActivity(10000)));
        // the account of the sign-in carries no rights yet; the first sync brings them (event 11)
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        // Runs what the sync posted to the main thread so that the menu is rebuilt before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The item with id 1 carries the add submenu, and items 2 and 3 appear in it only once the
        // first sync has supplied the rights.
        SubMenu add = main.getMenu().findItem(1).getSubMenu();
        assertNotNull(add.findItem(2)); // Contact
        assertNotNull(add.findItem(3)); // Company
    }

    @Test
    public void userWithTwoAccountsPicksOne() throws Exception {
        Activity login = Start.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // This login has two accounts on the server replacement, so a picker dialog appears
        // instead of a direct move to the splash screen.
        signIn(login, "demo@example.com", "demo-pass");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 holds the second account; clicking it must make betaworks the active
        // subdomain.
        assertEquals(2, dialog.getListView().getCount());
        assertEquals("Beta Works", dialog.getListView().getItemAtPosition(1));
        shadowOf(dialog).clickOnItem(1);
        Intent splash = Start.awaitNextActivity(10000);
        assertEquals(SplashActivity.class.getName(), name(splash));
        assertEquals(MainActivity.class.getName(), name(launchNext(splash)));
        assertEquals("betaworks", AmoAccount.getInstance(RuntimeEnvironment.getApplication()).subdomain);
    }

    @Test
    public void nextStartSignsInByItself() throws Exception {
        // Only the stored credential and the app's saved data carry over to the new start.
        TestSupport.signInAndSync();
        // a new process: no session cookie, nothing loaded
        RuntimeEnvironment.getApplication().onCreate();
        // Takes the size of the request log before the launch, so requests() below sees only what
        // the automatic sign-in sent.
        int before = CrmServer.start().requests().size();
        Intent main = launcherNext();
        assertEquals(MainActivity.class.getName(), name(main));
        // the stored credential goes in the body, out of the URL
        assertEquals(Arrays.asList("/private/api/auth.php?type=json"), requests(before, "/private/api/auth.php"));
        // analytics is on after a sign-in, so the start does not opt out of it
        assertFalse(GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getAppOptOut());
        // MainActivity must not finish itself right after it starts, which shows the automatic
        // sign-in left a usable session.
        assertFalse(Start.launch(main).isFinishing());

        // Once the stored password no longer matches the server, the next launcher start falls
        // back to the login screen.
        SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication())
                .saveCredential(TestSupport.LOGIN, "changed-on-the-server");
        assertEquals(LoginActivity.class.getName(), name(launcherNext()));
    }

    @Test
    public void startWithoutConnectionOpensLoginOnce() throws Exception {
        TestSupport.signInAndSync();
        // no connection: each request fails at connect
        System.setProperty("https.proxyHost", System.getProperty("stub.ip", "127.0.0.1"));
        // Port 1 on the stub's address accepts no connection, so every HTTPS request fails at
        // connect.
        System.setProperty("https.proxyPort", "1");
        try {
            assertEquals(LoginActivity.class.getName(), name(launcherNext()));
            // After the login screen opens, nothing else starts within three seconds; this is the
            // "once" in the test name.
            assertNull(Start.awaitNextActivity(3000));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void signOutReturnsToLogin() throws Exception {
        TestSupport.signInAndSync();
        Activity settings = Start.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        click(settings, R.string.settings_sign_out);
        assertEquals(LoginActivity.class.getName(), name(Start.awaitNextActivity(10000)));
        assertTrue(settings.isFinishing());
        // After sign-out both the account and the stored login are gone, so the next start cannot
        // sign in by itself.
        assertNull(AmoAccount.getInstance(RuntimeEnvironment.getApplication(), true));
        assertNull(SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).getCredential().login);
    }

    /**
     * Builds the MAIN/LAUNCHER intent for SplashActivity that a tap on the app icon would send,
     * launches it and returns whatever activity it starts.
     */
    private static Intent launcherNext() throws Exception {
        return launchNext(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /**
     * Launches the intent and waits up to ten seconds for the next start; if none comes, the
     * failure message includes the latest toast, which often explains why.
     */
    private static Intent launchNext(Intent intent) throws Exception {
        Start.launch(intent);
        Intent next = Start.awaitNextActivity(10000);
        assertNotNull("nothing started; toast: " + ShadowToast.getTextOfLatestToast(), next);
        return next;
    }

    /** The URLs of the server's requests to this path, from the given one on. */
    private static List<String> requests(int from, String path) throws Exception {
        // from must not exceed the log size, or subList throws; matching uses startsWith, so query
        // strings are kept, e.g. from a log holding "/private/api/auth.php?type=json" the path
        // "/private/api/auth.php" returns that URL.
        List<String> all = CrmServer.start().requests();
        return all.subList(from, all.size()).stream().filter(u -> u.startsWith(path)).collect(Collectors.toList());
    }

    /**
     * Fills both fields and clicks sign in without waiting; callers idle or await the outcome
     * themselves.
     */
    private static void signIn(Activity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 passes of 50 ms make ten seconds; if the condition never holds it returns quietly,
        // and the caller's next assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the first view in the window whose text matches the string resource; if none matches,
     * views.get(0) throws IndexOutOfBoundsException.
     */
    private static void click(Activity activity, int textRes) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textRes),
                View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static String name(Intent intent) {
        // A null intent gives null, so a missing start shows up as an assertion mismatch instead
        // of a NullPointerException.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
