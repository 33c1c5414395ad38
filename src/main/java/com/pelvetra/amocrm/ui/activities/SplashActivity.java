/*
 * Shows a full-screen splash that applies the analytics opt-out setting, starts install tracking
 * and shows a version-upgrade dialog; startup goes on only when that dialog is cancelled.
 * onAfterVersionUpgrade then routes the user: devices below Jelly Bean go to LoginActivity, a
 * missing stored account goes to RegisterActivity, and otherwise an AutoLogin task checks the
 * saved credential in the background. AutoLogin first resolves the subdomain through LoginHandler,
 * then posts the credential to the account's auth endpoint and matches the reply against the
 * stored account id. The mAmoAccount field is shared between the routing code and the task, which
 * sets its flag on success.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;
import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.sync.LoginHandler;
import com.pelvetra.amocrm.utils.CookieManager;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.Notification;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.VersionUpgrade;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    public static final String OLD_VERSION_FLAG = "OLD_VERSION";
    private Context mContext;
    private AmoAccount mAmoAccount;
    private MobileAppTracker mMobileAppTracker;
    private static final String TAG = SplashActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The stored preference means "enabled", so it is inverted for setAppOptOut: a disabled
        // setting turns opt-out on.
        boolean isGoogleAnalyticsEnabled = SharedPreferencesHelper.getInstance(getApplicationContext()).isGoogleAnalyticsEnabled();
        GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(!isGoogleAnalyticsEnabled);

        Log.d(TAG, "Google app optOut: " + GoogleAnalytics.getInstance(getApplicationContext()).getAppOptOut());
        mContext = this.getApplicationContext();
        // Window features must be requested before setContentView, so these calls have to stay
        // above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        MobileAppTracker.init(getApplicationContext(), "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
        mMobileAppTracker = MobileAppTracker.getInstance();

        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);

        if(sharedPreferencesHelper.getLastAppVersion() > 0 ){
            // A previous app version was installed, so this is not a new user.
            mMobileAppTracker.setExistingUser(true);
        }

        // getAdvertisingIdInfo blocks on Play services and may not run on the main thread, so it
        // runs on its own thread; the tracker gets the id later, independent of the routing below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Get advertiser info and read through method calls. Then set the advertiser id and
                    // limited ad tracking with the MobileAppTracker
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        mMobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    } catch (IOException | NullPointerException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                        // When the advertising id can't be read, including a null Info, which
                        // throws at getId, the device's ANDROID_ID is used instead.
                        mMobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                }
            }).start();
        }

		// No screen is opened anywhere else, so leaving the splash depends on this dialog being
		// cancelled and its listener calling onAfterVersionUpgrade.
		VersionUpgrade versionUpgrade = new VersionUpgrade(this);
		versionUpgrade.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				onAfterVersionUpgrade();
			}
		});

        versionUpgrade.show();
	}
	
	private void onAfterVersionUpgrade(){
        // While the database is temporary, mAmoAccount stays null, which sends Jelly Bean and
        // newer devices to RegisterActivity below.
        if(!DbHelper.getInstance().isTemp())
		    mAmoAccount = AmoAccount.getInstance(this, true);
		
		// Devices below API 16 skip auto login entirely; the old-version state is kept both in
		// preferences and as an intent extra for LoginActivity.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(this);
            sph.setIsOld(true);
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra(OLD_VERSION_FLAG, true);
			startActivity(intent);
			finish();
		}
		else {
			if (mAmoAccount == null) {
				Intent intent = new Intent(this, RegisterActivity.class);
				startActivity(intent);
				finish();
			} else {
	            // Screen density and width are saved before the network check so later screens can
	            // read them from preferences.
	            SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(mContext);
	            DisplayMetrics metrics = new DisplayMetrics();
	            getWindowManager().getDefaultDisplay().getMetrics(metrics);
	            sph.setDisplayDensity(metrics.density);
	            sph.setDisplayWidth(metrics.widthPixels);		
				new AutoLogin() {
					@Override
					protected void afterChecking(boolean success) {
		                SharedPreferencesHelper.Credential credential = SharedPreferencesHelper.getInstance(SplashActivity.this).getCredential();
	                	String email=credential.login;
	                	String password=credential.password;
						// Because of the short-circuit, startApplication runs only after a
						// successful check; if it returns false the user still goes to
						// LoginActivity.
						if(success && Utils.startApplication(mContext, mAmoAccount, email, password)){
							// A last sync time of 0 means no sync has ever finished; the first
							// full sync is started only if the sync service is not locked.
							if(SharedPreferencesHelper.getInstance(SplashActivity.this).getLastSyncTime() == 0 && !Utils.isServiceLocked(SplashActivity.this)){
								// get all data from server
								Utils.clearLastModification(mContext);
								Utils.unlockService(mContext);
								Utils.sync(mContext);
							}
							Intent intent = new Intent(SplashActivity.this, MainActivity.class);
							SplashActivity.this.startActivity(intent);
							SplashActivity.this.finish();
						}
						else{
							Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
							SplashActivity.this.startActivity(intent);
							SplashActivity.this.finish();
						}
			        }
				}.execute(mAmoAccount.subdomain);
                // The alarm is started right after the task is launched, without waiting for the
                // login result.
                new Notification(mContext).startAlarmManager();
			}
		}
		
	}
	
	/**
	 * Unlike onAfterVersionUpgrade, a successful check here opens no screen and starts the first
	 * sync without checking the service lock; only failure leads to LoginActivity.
	 */
	private void autoLogin(String sub_domain) {
		new AutoLogin() {
			@Override
			protected void afterChecking(boolean success) {
				if(!success){
					Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
					SplashActivity.this.startActivity(intent);
					SplashActivity.this.finish();
				}	
				else if(SharedPreferencesHelper.getInstance(SplashActivity.this).getLastSyncTime() == 0){
					// get all data from server
					Utils.clearLastModification(mContext);
					Utils.unlockService(mContext);
					Utils.sync(mContext);
				}						
			}
		}.execute(sub_domain);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Referral data and a session are recorded on every resume, not only on the first start.
        mMobileAppTracker.setReferralSources(this);
        mMobileAppTracker.measureSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
		// The app's own logger is closed here, so later log calls from this activity need it to be
		// opened again elsewhere.
		com.pelvetra.amocrm.utils.log.Log.close();
	}
	
	/**
	 * Takes the subdomain as its single parameter and yields the raw auth response body, or null
	 * on any failure; subclasses decide which screen to open.
	 */
	private abstract class AutoLogin extends AsyncTask<String, Void, String> 
	{

		@Override
		protected String doInBackground(String... params) {
		    String subdomain= params[0];
		    
	        String request = "https://www.amocrm.com/api/accounts/domains/";
	        
	        try {
	            // For subdomain "demo" the body is "domains[]=demo", sent as UTF-8 bytes.
	            String urlParameters = "domains[]=" + subdomain;
	
	            final byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
	            String response = LoginHandler.getDomainsResponse(request, postData);
	            // An IOException from either LoginHandler call skips the auth request and takes
	            // the catch branch below.
	            LoginHandler.handleDomainsResponse(response, mContext);
	            Log.d("LoginHandler", response);
	        } catch (final IOException e) {
	        	if(com.pelvetra.amocrm.utils.log.Log.Enabled()) com.pelvetra.amocrm.utils.log.Log.W(e);
	            // Toasts and activity starts must run on the main thread, so they are posted to
	            // the main looper from this background thread.
	            Handler handler = new Handler(Looper.getMainLooper());
	            Runnable runnable = new Runnable() {
	                @Override
	                public void run() {
						Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
	    	            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
						SplashActivity.this.startActivity(intent);
						SplashActivity.this.finish();
	                }
	            };
	            handler.post(runnable);
	            // the login screen is open already: no auth, and no second screen from onPostExecute
	            cancel(false);
	            return null;
	        }
			
			// The auth URL is built from the same subdomain that was just resolved.
			String privateAuthUrl = HttpRequestClient.getAccountUrl(subdomain,"private/api/auth.php?type=json");
			SharedPreferencesHelper.Credential credential = SharedPreferencesHelper.getInstance(SplashActivity.this).getCredential();

		    try {
				// the credential goes in a form body, out of the URL
				byte[] postData = LoginHandler.getCredentialBody(credential.login, credential.password);
				HttpURLConnection connection = LoginHandler.getUrlConnectionForDomains(privateAuthUrl, postData);
                connection.addRequestProperty("User-Agent", Constants.USER_AGENT);

				OutputStream out = connection.getOutputStream();
				out.write(postData);
				out.close();
                Utils.addTlsSupport(connection);
				// getResponseCode sends the request if needed; only 200 counts as a possible
				// login, every other code ends with null.
				final int statusCode = connection.getResponseCode();
				if(statusCode == 200){
					String stringResponse = Utils.getResponseBodyFromConnection(connection);
					CookieManager.getInstance().storeCookies(connection);
					// Runs on the background thread; mAmoAccount is only read here, never created,
					// so the caller must have set it before execute.
					mAmoAccount.flag = true;
					return stringResponse;
				}
				else{
					// The error body is logged as JSON when it parses and as raw text otherwise;
					// either way the method falls through to return null.
					String error = Utils.getErrorBodyFromConnection(connection);
					try{
						JSONObject jsonObject = new JSONObject(error);
						if(com.pelvetra.amocrm.utils.log.Log.Enabled()) com.pelvetra.amocrm.utils.log.Log.W(2, jsonObject.toString());
					}  
					catch (JSONException e) {
			        	if(com.pelvetra.amocrm.utils.log.Log.Enabled()) com.pelvetra.amocrm.utils.log.Log.W(error, e);			        	
					}
				}
	    	} 
		    catch (Exception e) {
			    if(com.pelvetra.amocrm.utils.log.Log.Enabled()) com.pelvetra.amocrm.utils.log.Log.W(e);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String stringResponse) {
			// A null result reports failure without parsing.
			boolean success = false;
			if (stringResponse != null)
				success = checkSuccess(stringResponse);
			afterChecking(success);
		}
		
		/**
		 * Returns true only when response.accounts holds an object whose id equals the stored
		 * account id. Example: {"response":{"accounts":[{"id":"5"}]}} with stored id "5" gives
		 * true; {"response":{"error":"x"}} logs the error and gives false, as does malformed JSON.
		 */
		private boolean checkSuccess(String stringResponse){
			try{
				JSONObject jsonObject = new JSONObject(stringResponse);
				if (jsonObject.has("response")) {
		    		JSONObject response = jsonObject.getJSONObject("response");
		      		if (response.has("error")) {
		    			if(com.pelvetra.amocrm.utils.log.Log.Enabled()) com.pelvetra.amocrm.utils.log.Log.W(2, "autoLogin error=" + response.getString("error"));
		    		}
		    		else if (response.has("accounts")) {
		    			JSONArray accounts = response.getJSONArray("accounts");
		         		if (accounts != null && accounts.length() > 0){ 				   
		    			for (int i = 0; i < accounts.length(); i++) {
		        			JSONObject account = accounts.getJSONObject(i);
		            		if (account.has("id") && mAmoAccount != null) { 
		                		if(mAmoAccount.id.equals(account.getString("id"))){
		                			return true;} } } 				                    
		         		} } } 
		      		}
			catch (JSONException e) {
	        	if(com.pelvetra.amocrm.utils.log.Log.Enabled()) com.pelvetra.amocrm.utils.log.Log.W(stringResponse, e);	        	
			}
			return false;
		}
		
		/**
		 * Called on the main thread from onPostExecute, so implementations may start activities
		 * directly.
		 */
		abstract protected void afterChecking(boolean success);
	}
}
