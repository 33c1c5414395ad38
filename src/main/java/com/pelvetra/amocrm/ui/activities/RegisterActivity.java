/*
 * Collects a sign-up form, checks it on the UI thread, then posts it as a URL-encoded form to the
 * amoCRM registration endpoint from an AsyncTask and acts on the JSON reply. attemptRegister
 * copies the fields into the activity's m* string fields, which RegisterTask.doInBackground reads
 * later, so checking must finish before doRegister starts the task. HttpRequestClient.isCom()
 * picks the .com or .ru host and decides whether a password is shown, checked and sent.
 * onPostExecute either marks field errors from the server or, for each returned account, starts
 * the app and tour screen (.ru) or opens the login screen (.com).
 */
package com.pelvetra.amocrm.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that registers a new account via email/name/password.
 */
public class RegisterActivity extends ActionBarActivity {
	/**
	 * Intent extra key whose string value prefills the email field in onCreate.
	 */
	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

    /**
     * Also sent as the analytics screen name in onStart.
     */
    private static final String TAG = RegisterActivity.class.getName();
    
    /**
     * The activity itself; the task callbacks use it for toasts, preferences and intents.
     */
    Context mContext;
    DbHelper mDbHelper;

	private EditText mEmailView;
	private EditText mNameView;
	private EditText mPasswordView;
	private EditText mPhoneNumberView;
	private EditText mCouponView;
    private EditText mAccountNameView;
    private EditText mAccountAddressView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	/**
	 * Form snapshot written by attemptRegister on the UI thread and read by the background task;
	 * the phone number, account name and address are overwritten with generated values rather than
	 * kept as typed.
	 */
	private String mEmail, mPassword, mName, mPhoneNumber, mCoupon, mAccountName, mAccountAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		getSupportActionBar().hide();

		mContext = this;
		mDbHelper = DbHelper.getInstance();

		mEmail = getIntent().getStringExtra(EXTRA_EMAIL);

		mEmailView = (EditText)findViewById(R.id.email);
		mEmailView.setText(mEmail);
		mPasswordView = (EditText)findViewById(R.id.password);
        // On .com the password is hidden, attemptRegister skips its check and doInBackground does
        // not send it.
        if (HttpRequestClient.isCom()) {
            mPasswordView.setVisibility(View.GONE);
        }
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView)findViewById(R.id.login_status_message);
		mNameView = (EditText)findViewById(R.id.name);
		mPhoneNumberView = (EditText)findViewById(R.id.phone_number);
		mCouponView = (EditText)findViewById(R.id.coupon);
		mAccountNameView = (EditText)findViewById(R.id.account_name);
		mAccountAddressView = (EditText)findViewById(R.id.account_address);


		// Submits from the last field's keyboard action; returning true consumes the action.
		// IME_NULL is the id reported when Enter is pressed.
		mAccountAddressView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == R.id.account_name || id == EditorInfo.IME_NULL) {
					attemptRegister();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptRegister();
			}
		});
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				// Finishing means Back from the login screen does not return here.
				finish();
			}
		});
	}

	/**
	 * Attempts to sign in or register the account specified by the register form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual register attempt is made.
	 */
	public void attemptRegister() {
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mNameView.setError(null);
		mPhoneNumberView.setError(null);
		mCouponView.setError(null);
		mAccountNameView.setError(null);
		mAccountAddressView.setError(null);

		// Store values at the time of the register attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		mName = mNameView.getText().toString();
		mPhoneNumber = mPhoneNumberView.getText().toString();
		mCoupon = mCouponView.getText().toString();
		mAccountName = mAccountNameView.getText().toString();
		mAccountAddress = mAccountAddressView.getText().toString();

		// A timestamp from AmoAccount as a decimal string, reused as the phone number and inside
		// the account name; for example 12345 gives mAccountName and mAccountAddress
		// "android12345".
		String login = String.valueOf(AmoAccount.getTimeStampInMillis());
		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (!HttpRequestClient.isCom()) {
			if (TextUtils.isEmpty(mPassword)) {
				mPasswordView.setError(getString(R.string.error_field_required));
				focusView = mPasswordView;
				cancel = true;
			} else if (mPassword.length() < 4) {
				mPasswordView.setError(getString(R.string.error_invalid_password));
				focusView = mPasswordView;
				cancel = true;
			}
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!mEmail.contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		// Whatever was typed in the phone field is replaced by the timestamp string.
		mPhoneNumber = login;

		// ...and a name.
		if (TextUtils.isEmpty(mName)) {
			mNameView.setError(getString(R.string.error_field_required));
			focusView = mNameView;
			cancel = true;
		} else if (mName.length() < 3) {
			mNameView.setError(getString(R.string.error_invalid_name));
			focusView = mNameView;
			cancel = true;
		}

		mAccountName = "android"+login;

		mAccountAddress = mAccountName;

		// Every branch that sets cancel also sets focusView, so it is non-null here.
		if (cancel) {
			// There was an error; don't attempt register and focus a
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Offline, the form stays visible and only a toast appears; the progress view is shown
			// just before the task starts.
			if (Utils.isOnline(mContext, false)) {
				mLoginStatusMessageView.setText(R.string.progress_registering);
				showProgress(true);
				doRegister();
			} else {
				Toast.makeText(mContext, R.string.error_network_unreachable, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows the progress UI and hides the register form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// The two views are toggled opposite each other, so exactly one of form and status is
		// visible.
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	public void doRegister() {
		// A new task per call, since an AsyncTask instance can be executed only once.
		RegisterTask registerTask = new RegisterTask();
		registerTask.execute();
	}

	private class RegisterTask extends AsyncTask<Void, Void, String> {

		protected HttpURLConnection getConnection(URL url) throws IOException {
			// The cast requires an https URL; any other connection type would throw
			// ClassCastException.
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			Utils.addTlsSupport(urlConnection);
			urlConnection.addRequestProperty("User-Agent", Constants.USER_AGENT);
			urlConnection.setRequestProperty("connection", "close");
			urlConnection.setConnectTimeout(15000);
			return urlConnection;
		}

		/**
		 * Builds an unsent POST whose Content-Length is body.length in bytes, so the caller must
		 * write exactly that body; redirects are not followed, so a 3xx status reaches the caller
		 * as a non-200 code.
		 */
		protected HttpURLConnection getUrlConnectionForRegistration(String surl, byte[] body) throws IOException {
			URL url = new URL(surl);
			HttpURLConnection urlConnection = getConnection(url);
			Utils.addTlsSupport(urlConnection);
			int postDataLength = body.length;

			urlConnection.setDoOutput(true);
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("charset", "utf-8");
			urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			urlConnection.setUseCaches(false);

			return urlConnection;
		}

		/**
		 * Writes the body, then reads the whole reply line by line, rejoining lines with '\r'; for
		 * example "a\nb" becomes "a\rb\r". Both streams are closed in finally even when writing or
		 * reading throws.
		 */
		protected String getRegistrationResponse(String sURL, byte[] body) throws IOException {
			HttpURLConnection conn = getUrlConnectionForRegistration(sURL, body);
			DataOutputStream wr = new DataOutputStream( conn.getOutputStream());

			StringBuilder response = new StringBuilder();
			InputStream is = null; // создаем поток
			try {
				wr.write(body);
				wr.flush();
				// handle the response
				is = conn.getInputStream(); // поток из соединения
				BufferedReader rd = new BufferedReader (new InputStreamReader(is)); // оборачиваем поток в буфер
				String line;
				while ((line = rd.readLine()) != null) {
					response.append(line); 			// добавляем строки к ответу
					response.append('\r');					// добавляем разрыв
				}
			}
			finally {
				wr.close();
				if (is != null) {
					is.close();
				}
			}
			return response.toString();
		}

		/**
		 * Joins pairs as key=value separated by '&', URL-encoding both in UTF-8;
		 * ("signup[data][user_name]", "a b@x") gives "signup%5Bdata%5D%5Buser_name%5D=a+b%40x". A
		 * pair with a null key or value adds only its separator, so a null middle value gives
		 * "a=1&&c=3".
		 */
		protected String getStringBody(List<Map.Entry<String, String>> params) throws UnsupportedEncodingException {
			StringBuilder content = new StringBuilder();
			boolean first = true;

			for (Map.Entry<String, String> pair : params) {
				if (first) {
					first = false;
				} else {
					content.append("&");
				}
				if (pair.getKey() != null && pair.getValue() != null) {
					content.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
					content.append("=");
					content.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}

			return content.toString();
		}

		@Override
		@SuppressWarnings("ConstantConditions")
		protected String doInBackground(Void... params) {
			String url;
			if (HttpRequestClient.isCom()) {
				url = "https://www.amocrm.com/";
			}
			else {
				url = "https://www.amocrm.ru/";
			}
			// Endpoint path with a type=json query on the host chosen above.
			Uri.Builder builder = Uri.parse(url+"account/api_account_registration.php?type=json").buildUpon();

            // emulate form
            List<Map.Entry<String, String>> data = new ArrayList<>();
            data.add(new AbstractMap.SimpleEntry<>("signup[data][user_name]", mEmail));
            data.add(new AbstractMap.SimpleEntry<>("coupon_code", "android"));
            data.add(new AbstractMap.SimpleEntry<>("signup[data][first_name]", mName));
            // Device default time zone ID, such as "Europe/Moscow".
            data.add(new AbstractMap.SimpleEntry<>("signup[data][timezone]", Calendar.getInstance().getTimeZone().getID()));
            data.add(new AbstractMap.SimpleEntry<>("ACTION", "REGISTER_NEW_ACCOUNT"));
            // The form has one password field, so the same value fills both password and
            // confirmation.
            if (!HttpRequestClient.isCom()) {
                data.add(new AbstractMap.SimpleEntry<>("signup[data][password]", mPassword));
                data.add(new AbstractMap.SimpleEntry<>("signup[data][confirm_password]", mPassword));
            }

            URL requestUrl = null;
            try {
                requestUrl = new URL(builder.build().toString());
            } catch (MalformedURLException e) {
                if (Log.Enabled()) {
                    Log.W(e);
                }
            }

            HttpURLConnection urlConnection;
            String stringResponse = "", stringErrorResponse = "";

            if (requestUrl != null) {
                try {
                    // the form goes in the body, so the password stays out of the URL
                    byte[] body = getStringBody(data).getBytes(Charset.forName("UTF-8"));
                    urlConnection = getUrlConnectionForRegistration(requestUrl.toString(), body);
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.write(body);
                    wr.close();

                    // Reading the status code completes the request once the body has been
                    // written.
                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        stringResponse = Utils.getResponseBodyFromConnection(urlConnection);
                        urlConnection.disconnect();
                    } else {
                        // The error body is parsed only when logging is on; if it is not JSON, the
                        // JSONException skips the null assignment below and "" is returned
                        // instead.
                        stringErrorResponse = Utils.getErrorBodyFromConnection(urlConnection);
                        if (Log.Enabled()) {
                            final JSONObject json = new JSONObject(stringErrorResponse);
                            Log.W(2, json.toString());
                        }
                        stringResponse = null;
                    }
                } catch (IOException e) {
                    if (Log.Enabled()) {
                        Log.W(e);
                    }
                } catch (JSONException e) {
                    if (Log.Enabled()) {
                        Log.W(stringErrorResponse, e);
                    }
                }
            }
			return stringResponse;
		}

		@Override
		protected void onPostExecute(String response) {
			showProgress(false);
			if (response == null) {
				return;
			}
			JSONObject json;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				if (Log.Enabled()) {
					Log.W(e);
				}
				return;
			}
			if (json.has("response")) {
				// Set whenever "response" exists, for error replies too.
				SharedPreferencesHelper.getInstance(mContext).setGoogleAnalyticsEnabled(true);
				try {
					JSONObject jResponse = json.getJSONObject("response");
					if (jResponse.has("error")) {
						JSONObject error = jResponse.getJSONObject("error");
						// A user_name error takes precedence over a password error; isNull is true
						// for a missing key as well as JSON null.
						if (!error.isNull("user_name")) {
							mEmailView.setError(error.getString("user_name"));
							mEmailView.requestFocus();
						} else if (!error.isNull("password")) {
							mPasswordView.setError(error.getString("password"));
							mPasswordView.requestFocus();
						} else {
							Toast.makeText(RegisterActivity.this, getText(R.string.error_system), Toast.LENGTH_SHORT).show();
						}
						showProgress(false);
					} else if (!jResponse.isNull("accounts")) {
 						JSONArray accounts = jResponse.getJSONArray("accounts");
						if (accounts != null && accounts.length() > 0) {
							for (int i = 0; i < accounts.length(); i++) {
								JSONObject accountJson = accounts.getJSONObject(i);
								if (accountJson.has("name") && accountJson.has("id") && accountJson.has("subdomain")) {
									AmoAccount account = new AmoAccount(mContext);
									account.populate(accountJson);
									if (!HttpRequestClient.isCom()) {
										// On .ru the tour starts and this screen finishes only
										// when startApplication returns true; on .com a success
										// toast is shown and login opens without finishing this
										// activity.
										if(Utils.startApplication(RegisterActivity.this, account, mEmail, mPassword)){
											mContext.startActivity(new Intent(mContext, TourActivity.class));
											finish();
										}
									} else {
										Toast.makeText(RegisterActivity.this, getText(R.string.registration_successful), Toast.LENGTH_LONG).show();
										Intent loginIntent = new Intent(RegisterActivity.this, LoginActivity.class);
										startActivity(loginIntent);
									}
								}
							}
						}
					} else {
						Toast.makeText(RegisterActivity.this, getText(R.string.error_system), Toast.LENGTH_SHORT).show();
						showProgress(false);
					}
				} catch (JSONException e) {
					if (Log.Enabled()) {
						Log.W(e);
					}
				}
			}
		}
	}

	/**
	 * Start Google Analytics tracking
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every start, so returning to the screen reports it again.
		Utils.sendScreenName(this, TAG);
	}

	/** Called when the activity is no longer visible */
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with sendScreenName in onStart to stop tracking while hidden.
		Utils.stopTrack(mContext);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the app's Log when this screen is destroyed.
		Log.close();
	}
}
