/*
 * Signs a user in on a background thread, then routes them to their account and starts the app.
 * run posts the login and password as a form body to the login endpoint under
 * HttpRequestClient.BASE_URL, reads the "response" object, and collects the accounts it lists. One
 * account goes straight to a domain check on a new thread; several accounts are offered in a
 * chooser dialog first. The domain check posts the account's subdomain, saves the returned base
 * domain into HttpRequestClient's static URLs and preferences, signs in, and opens SplashActivity.
 * Toasts, dialogs and showProgress are posted to the main looper because the network code runs off
 * the UI thread.
 */
package com.pelvetra.amocrm.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.ui.activities.SplashActivity;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginHandler implements Runnable {

    private static final String BASE_DOMAIN_JSON = "base_domain";

    private static final String HASH = "user_api_key";

    private Activity mContext;
    private String mLogin;
    private String mPassword;

    public LoginHandler(Activity context, String login, String password) {
        mContext = context;
        mLogin = login;
        mPassword = password;
    }

    /**
     * Implemented by subclasses and always invoked on the main thread, through
     * afterGettingResponse, once the server answers or the request fails.
     */
    public abstract void showProgress();

    public void afterGettingResponse() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void run() {
        // getLoginURL returns null when BASE_URL does not form a valid URL, and in that case the
        // method does nothing, not even showProgress.
        URL loginURL = getLoginURL(mLogin, mPassword);
        if(loginURL != null) {
            try {
                // the credential goes in a form body, out of the URL
                byte[] postData = getCredentialBody(mLogin, mPassword);
                // The connection is set up as a POST whose Content-Length equals postData.length,
                // so exactly these bytes must be written next.
                HttpURLConnection c = getUrlConnectionForDomains(loginURL.toString(), postData);
                DataOutputStream wr = new DataOutputStream(c.getOutputStream());
                wr.write(postData);
                wr.close();

                Utils.addTlsSupport(c);

                int sc = c.getResponseCode();

                if (sc == 200) {
                    String response = Utils.getResponseBodyFromConnection(c);
                    afterGettingResponse();
                    try {
                        JSONObject jResp = new JSONObject(response);
                        // Three states: null means the server reported an error that
                        // handleResponse has already shown; false shows a generic error; true
                        // continues with the collected accounts.
                        Boolean accountFound = false;

                        ArrayList<CharSequence> names = new ArrayList<>();
                        ArrayList<AmoAccount> accounts = new ArrayList<>();

                        if (jResp.has("response")) {
                            accountFound = handleResponse(jResp, names, accounts);
                        }

                        if (accountFound != null) {
                            if (accountFound) {
                                // A single account skips the chooser and goes straight to the
                                // domain check on its own thread, which keeps network work off the
                                // UI thread.
                                if (names.size() == 1) {
                                    AmoAccount account = accounts.get(0);

                                    new Thread(getDomainCheckRunnable(account, mContext, mLogin, mPassword)).start();
                                } else {
                                    // The dialog is built here on the worker thread but shown on
                                    // the main thread by showChoseAccountDialog.
                                    AlertDialog.Builder alert = getChooseAccountDialog(names, accounts);
                                    showChoseAccountDialog(alert);
                                }

                            } else {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, R.string.error_system, Toast.LENGTH_SHORT).show();
                                    }
                                };
                                mainHandler.post(myRunnable);
                            }
                        }
                    } catch (JSONException e) { //can't parse json
                        if (Log.Enabled()) {
                            Log.W(e);
                        }
                    }
                } else {
                    // A status other than 200, including a redirect, since redirects are not
                    // followed, is only logged along with its error body before showProgress is
                    // posted.
                    writeToLog(c, sc);
                    afterGettingResponse();
                }
            } catch (IOException e) {
                if (Log.Enabled()) {
                    Log.W(e);
                }
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The toast reads the message of the exception caught in this block, which
                        // is effectively final, so the posted lambda can capture it.
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                };
                mainHandler.post(myRunnable);
                afterGettingResponse();
            }
        }
    }

    /**
     * Saves the server time delta, stops with null after posting a toast for a server error, and
     * otherwise fills the two lists and saves the user's API hash. A JSONException is logged and
     * the method then returns true, as does a response without "accounts".
     */
    private Boolean handleResponse(JSONObject jResp, ArrayList<CharSequence> names, ArrayList<AmoAccount> accounts) {
        boolean accountFound = true;
        try {
            final JSONObject response = jResp.getJSONObject("response");
            Utils.saveDeltaTime(response);
            if (response.has("error")) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(mContext, response.getString("error"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            if (Log.Enabled()) {
                                Log.W(e);
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);
                return null;
            }
            if (response.has("accounts")) {
                accountFound = true;
                // The lists may already be filled when a later getString throws, so the caller can
                // see accounts even on this path.
                populateAccountsAndNames(names, accounts, response);


                SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
                helper.setGoogleAnalyticsEnabled(true);

                // getString throws on a missing key instead of returning null, so a missing hash
                // leaves this branch through the catch.
                if (response.getString(HASH) != null) {
                    helper.saveAccountHash(response.getString(HASH));
                } else {
                    accountFound = false;
                }
            }
        } catch (JSONException e) {
            if (Log.Enabled()) {
                Log.W(e);
            }
        }
        return accountFound;
    }

    private void populateAccountsAndNames(ArrayList<CharSequence> names, ArrayList<AmoAccount> accounts, JSONObject response) throws JSONException {
        JSONArray acctsArray = response.getJSONArray("accounts");
        // Entries without name, id and subdomain are skipped. Both lists get entries together, so
        // the same index points to the same account in each, which the chooser relies on.
        if (acctsArray != null && acctsArray.length() > 0) {
            for (int i = 0; i < acctsArray.length(); i++) {
                JSONObject ac = acctsArray.getJSONObject(i);
                if (ac.has("name") && ac.has("id") && ac.has("subdomain")) {
                    AmoAccount account = new AmoAccount(mContext);
                    account.populate(ac);
                    accounts.add(account);
                    names.add(account.name);
                }
            }
        }
    }

    private void showChoseAccountDialog(final AlertDialog.Builder builder) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        };
        mainHandler.post(myRunnable);
    }

    public static String[] getDomainFromJSON(String json){
        String [] resUri = null;
        try {
            JSONArray jArr = new JSONArray(json);
            JSONObject jObj = (JSONObject) jArr.get(0);
            String baseDomain = jObj.get(BASE_DOMAIN_JSON) + "/";
            resUri = new String[]{  "https://www." + baseDomain,
                    "https://%s." + baseDomain};
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resUri;
    }

    /**
     * The runnable does network I/O, so it must run off the main thread. The context must be an
     * Activity, because startApp casts it, and only IOException is handled inside.
     */
    public static Runnable getDomainCheckRunnable(final AmoAccount account, final Context context, final String login, final String password) {
        return new Runnable() {

            @Override
            public void run() {
                String url;
                if (HttpRequestClient.BASE_URL.contains("www.")) {
                }
                url = HttpRequestClient.BASE_URL + "api/accounts/domains/";
                // Asks the server only about this account's subdomain.
                String urlParameters = "domains[]=" + account.subdomain;

                try {
                    byte[] postData = urlParameters.getBytes(Charset
                            .forName("UTF-8"));

                    String response = getDomainsResponse(url, postData);
                    // This runs before the sign-in below, so Utils.simpleUnsafeLogin and startApp
                    // already see the updated static URLs.
                    handleDomainsResponse(response, context);

                    android.util.Log.d("LoginHandler", response);
                    Utils.simpleUnsafeLogin(context, account.subdomain);

                    // Reached only when the domain request succeeded; an IOException skips it and
                    // shows a toast.
                    startApp(account, (Activity) context, login, password);
                } catch (IOException e) {
                    if (Log.Enabled()) {
                        Log.W(e);
                    }
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        };
    }

    private AlertDialog.Builder getChooseAccountDialog(ArrayList<CharSequence> names, final ArrayList<AmoAccount> accounts) {
        final CharSequence[] items = names.toArray(new CharSequence[names.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.login_choose_an_account).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped item's position, which, thanks to the aligned lists, is also the
                // index of the matching account, picks the account for the domain check.
                new Thread(getDomainCheckRunnable(accounts.get(which), mContext, mLogin, mPassword)).start();
            }
        });
        return builder;
    }

    public static void handleDomainsResponse(String response, Context context) {
        String[] domains = getDomainFromJSON(response);
        // A reply without a base domain keeps the domains already in use.
        if (domains == null) return;

        // These statics are shared by the whole app: getLoginURL and the domain check both read
        // BASE_URL, so later requests go to the new domain.
        HttpRequestClient.BASE_URL = domains[0];
        HttpRequestClient.ACCOUNT_URL = domains[1];

        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(context);
        helper.saveAccountDomains(domains);
    }

    @NonNull
    public static String getDomainsResponse(String url, byte[] postData) throws IOException {
        HttpURLConnection conn = getUrlConnectionForDomains(url, postData);
        conn.addRequestProperty("User-Agent", Constants.USER_AGENT);

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        InputStream is = null;
        StringBuilder builder = new StringBuilder();


        try {
            wr.write(postData);
            wr.flush();

            is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = rd.readLine()) != null) {
                builder.append(line);
                builder.append('\r');
            }

        } finally {
            wr.close();
            if (is != null) {
                is.close();
            }
        }

        return builder.toString();
    }

    /** The login and password as a form body, for a POST that keeps them out of the URL. */
    public static byte[] getCredentialBody(String login, String password) {
        // The Uri builder percent-encodes both values, so characters such as '&' or '=' in a
        // password cannot break the form fields.
        return new Uri.Builder()
                .appendQueryParameter(Constants.USER_LOGIN, login)
                .appendQueryParameter(Constants.USER_PASSWORD, password)
                .build().getEncodedQuery().getBytes(Charset.forName("UTF-8"));
    }

    @NonNull
    public static HttpURLConnection getUrlConnectionForDomains(String url, byte[] postData) throws IOException {
        URL u = new URL(url);

        HttpURLConnection conn = getConnection(u);
        Utils.addTlsSupport(conn);

        int postDataLength = postData.length;

        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        conn.setUseCaches(false);
        return conn;
    }

    private static void startApp(final AmoAccount account,
                                 final Activity context,
                                 final String login,
                                 final String password) {
        // Runs on the UI thread. SplashActivity opens and the current activity finishes only when
        // Utils.startApplication reports success; otherwise the user stays on this screen.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isApplicationStarted = Utils.startApplication(context,
                        account,
                        login,
                        password
                );
                if (isApplicationStarted) {
                    context.startActivity(new Intent(context,
                            SplashActivity.class));
                    context.finish();
                }
            }
        });
    }

    public static HttpURLConnection getConnection(URL url) throws IOException {
        // The cast requires an https URL; an http URL yields another connection type and throws
        // ClassCastException.
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();

        Utils.addTlsSupport(c);
        c.addRequestProperty("User-Agent", Constants.USER_AGENT);
        // Asks the server to close the connection after each exchange, so sockets are not kept
        // alive for reuse.
        c.setRequestProperty("connection", "close");
        c.setConnectTimeout(SyncManager.TIMEOUT_MILLIS);
        // Reads time out after 10 seconds, while the connect timeout is shared with the sync code.
        c.setReadTimeout(10000);
        return c;
    }

    @Nullable
    public static URL getLoginURL(String login, String password) {
        URL loginURL = null;
        // The login and password are not part of this URL; they travel only in the POST body.
        Uri loginUri = Uri.parse(HttpRequestClient.BASE_URL +
                "account/api_auth.php?type=json");

        try {
            loginURL = new URL(loginUri.toString());
        } catch (MalformedURLException e) {
            if (Log.Enabled()) {
                Log.W(e);
            }
        }
        return loginURL;
    }

    /**
     * Reads the error body and logs it together with the status code; the body is read even when
     * logging is off.
     */
    private void writeToLog(HttpURLConnection c, int sc) throws IOException {
        String errorBody = Utils.getErrorBodyFromConnection(c);
        if (Log.Enabled()) {
            Log.W(2, "login error error code =" + sc +" errorBody "+ errorBody);
        }
    }
}
