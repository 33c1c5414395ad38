/*
 * Shows and edits sync and diagnostics settings, keeping on/off flags in the default shared
 * preferences and the other values in SharedPreferencesHelper. The static getBoolean and getInt
 * methods give each key its fallback, so a key that was never written still reads a fixed default.
 * onCreate closes the screen when there is no current AmoAccount. Otherwise it builds two spinners
 * and copies each stored flag into its indicator through the check* methods. Each toggle* handler
 * takes a View, flips one flag, saves it, redraws the indicator and may start follow-up work such
 * as deleting system contacts or calendar entries, or a sync. A receiver registered at the start
 * of onCreate and removed in onDestroy finishes the screen when the logout action is broadcast.
 */
package com.pelvetra.amocrm.ui.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoSystemAccountCreator;
import com.pelvetra.amocrm.model.AmoSystemContact;
import com.pelvetra.amocrm.model.CalendarManager;
import com.pelvetra.amocrm.model.CalendarManagerCreator;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.sync.LoginHandler;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.Notification;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.MailLogTask;
import com.pelvetra.amocrm.utils.trash.ConvertAccActivity;

public class SettingsActivity extends AmoActivity {

    private static final String TAG = SettingsActivity.class.getName();
	/**
	 * Keys for values in the default shared preferences; read through getBoolean and getInt below
	 * so that each key gets its own fallback.
	 */
	public static final String SETTINGS_KEY_SYNC_SYS_CONTACTS = "sync_sys_contacts";
	public static final String SETTINGS_KEY_SYNC_SYS_TASKS = "sync_sys_tasks";
	public static final String SETTINGS_KEY_SYNC_SMS = "sync_sms";
	public static final String SETTINGS_KEY_SYS_CONTACTS_NAME = "sys_contacts_name";
	public static final String SETTINGS_KEY_SYNC_WIFI_ONLY = "sync_wifi_only";

	/**
	 * Values stored under SETTINGS_KEY_SYS_CONTACTS_NAME: checkSyncContacts pairs SYNC_CONTACT_FIO
	 * with the Last_name_First_name label and SYNC_CONTACT_IFO with First_name_Last_name, and
	 * getInt falls back to SYNC_CONTACT_IFO.
	 */
	public static final int SYNC_CONTACT_FIO = 0;
	public static final int SYNC_CONTACT_IFO = 1;

	public static boolean getBoolean(String key, Context ctx) {
		return getBoolean(PreferenceManager.getDefaultSharedPreferences(ctx), key);
	}

	/**
	 * Contact and task sync default to true, and SMS, Wi-Fi-only and any other key default to
	 * false, so on a fresh install only the contact and task indicators show as checked.
	 */
	private static boolean getBoolean(SharedPreferences prefs, String key) {
		boolean val;
		switch (key) {
			case SETTINGS_KEY_SYNC_SYS_CONTACTS:
				val = prefs.getBoolean(key, true);
				break;
			case SETTINGS_KEY_SYNC_SYS_TASKS:
				val = prefs.getBoolean(key, true);
				break;
			case SETTINGS_KEY_SYNC_SMS:
				val = prefs.getBoolean(key, false);
				break;
			case SETTINGS_KEY_SYNC_WIFI_ONLY:
				val = prefs.getBoolean(key, false);
				break;
			default:
				val = prefs.getBoolean(key, false);
				break;
		}
		return val;
	}

	public static int getInt(String key, Context ctx) {
		return getInt(PreferenceManager.getDefaultSharedPreferences(ctx), key);
	}

	/**
	 * Only the contact-name key has a non-zero fallback (SYNC_CONTACT_IFO, 1); every other key
	 * falls back to 0.
	 */
	public static int getInt(SharedPreferences prefs, String key) {
		int val;
		switch (key) {
			case SETTINGS_KEY_SYS_CONTACTS_NAME:
				val = prefs.getInt(key, SYNC_CONTACT_IFO);
				break;
			default:
				val = prefs.getInt(key, 0);
				break;
		}
		return val;
	}	
	
	AmoAccount mAmoAccount;
	SharedPreferences defaultPrefs;
	SharedPreferencesHelper sph;
	DbHelper mDbHelper;
    private BroadcastReceiver mBroadcastReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Registered before the early finish() below, because onDestroy unregisters
        // unconditionally and would otherwise try to remove a receiver that was never added.
        registerBroadcastReceiver();

		mAmoAccount = AmoAccount.getInstance(this);
		
		if(mAmoAccount == null){
			finish();
			return;
		}
		
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView actionBarTitle = (TextView) findViewById(R.id.actionbarTitle);
        actionBarTitle.setText(getString(R.string.menu_settings));

		sph = SharedPreferencesHelper.getInstance(this);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.containerOnclick);
        final TextView curAccTextView = (TextView) findViewById(R.id.curAcc);
		// Logs in again with the stored credentials on a new thread. The progress bar stays
		// visible and both views stay unclickable until LoginHandler calls the overridden
		// showProgress, which hides the bar and restores clicks.
		View.OnClickListener listener = new View.OnClickListener(){

			@Override
			public void onClick(View view) {
                String email = SharedPreferencesHelper.getInstance(SettingsActivity.this).getCredential().login;
                String password = SharedPreferencesHelper.getInstance(SettingsActivity.this).getCredential().password;

                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.VISIBLE);
                curAccTextView.setClickable(false);
                layout.setClickable(false);

                LoginHandler loginHandler = new LoginHandler(SettingsActivity.this, email, password) {

                    @Override
                    public void showProgress() {
                        progressBar.setVisibility(View.GONE);
                        curAccTextView.setClickable(true);
                        layout.setClickable(true);
                    }
                };

                Thread loginThread = new Thread(loginHandler);
                loginThread.start();
			}
		};
		layout.setOnClickListener(listener);

		((TextView)findViewById(R.id.account_name)).setText(mAmoAccount.name);
		((TextView)findViewById(R.id.last_sync_txt)).setText(getLastSyncTime());
		
		// Sync-frequency spinner: a change stores the new value and passes the same value to
		// Utils.setAlarmManager. It opens on the stored frequency.
		new SpinnerAdapter<Integer>(this)
							.addNames(getResources().getStringArray(R.array.pref_sync_frequency_titles))
							.addValues(getResources().getIntArray(R.array.pref_sync_frequency_values))
							.setSpinner((ViewGroup) findViewById(R.id.sync_freq_btn))
							.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
								@Override
								public void onChange(String name, Object value, View spinner) {
									int val = (Integer) value;
									sph.setSyncFrequency(val);
									Utils.setAlarmManager(SettingsActivity.this, val);
								}
							})
							.selectValue(sph.getSyncFrequency(), false);

		// Task-reminder spinner, the same pattern: the chosen interval is stored and then used to
		// reset the Notification alarm.
		new SpinnerAdapter<Integer>(this)
							.addNames(getResources().getStringArray(R.array.task_reminder_interval))
							.addValues(getResources().getIntArray(R.array.task_reminder_interval_values))
							.setSpinner((ViewGroup) findViewById(R.id.task_reminder_timer_btn))
							.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
								@Override
								public void onChange(String name, Object value, View spinner) {
									int val = (Integer) value;
									sph.setTaskNotificationInterval(val);
                                    new Notification(SettingsActivity.this).setAlarmManager(val);
								}
							})
							.selectValue(sph.getTaskNotificationInterval(), false);

		// Draws the initial state of every indicator from the stored values, using the same
		// fallbacks as the toggles.
		checkSyncContacts(getBoolean(defaultPrefs, SETTINGS_KEY_SYNC_SYS_CONTACTS));
		checkSyncTasks(getBoolean(defaultPrefs, SETTINGS_KEY_SYNC_SYS_TASKS));
		checkSyncSms(getBoolean(defaultPrefs, SETTINGS_KEY_SYNC_SMS));
		checkSyncWifiOnly(getBoolean(defaultPrefs, SETTINGS_KEY_SYNC_WIFI_ONLY));
		checkLogWritingEnabled(sph.getLogWritingEnabled());
        checkGoogleAnalyticsEnabled(sph.isGoogleAnalyticsEnabled());
	}

	/**
	 * Unlocks the service, drops the cached account, and sends the logout action that
	 * registerBroadcastReceiver listens for before finishing the given activity.
	 */
	private void exit(Activity activity){
		Utils.unlockService(activity);
		AmoAccount.clearInstance();
		Intent i = new Intent();
		i.setAction("totouch.amocrm.ACTION_LOGOUT");
		activity.sendBroadcast(i);
		activity.finish();
	}
	
	@Override
	public void onServiceEvent(int state) {}
	
	/**
	 * The label is refreshed straight after Utils.sync returns, so it shows whatever last-sync
	 * time is stored at that moment.
	 */
	public void startSync(View v){
		Utils.sync(this);
		((TextView)findViewById(R.id.last_sync_txt)).setText(getLastSyncTime());
	}
	
	/**
	 * The stored time is in seconds and is scaled to milliseconds. 0 means never; a time no more
	 * than one minute before now, or later than now, reads "just now"; anything older gets a
	 * relative string. Example: a sync 90 s ago gives lastSync + 60000 < now, so the relative form
	 * is used.
	 */
	private String getLastSyncTime(){
		long lastSync = SharedPreferencesHelper.getInstance(this).getLastSyncTime() * 1000L;
		String ago;
		if(lastSync == 0){
			ago = getString(R.string.never);
		} else {
			if(lastSync + DateUtils.MINUTE_IN_MILLIS >= System.currentTimeMillis())
				ago = getString(R.string.just_now);
			else
				ago = (String) DateUtils.getRelativeDateTimeString(this, lastSync, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
		}

		return String.format(getString(R.string.last_sync), ago);
	}

	public void toggleSyncContacts(View v){
		boolean val = !getBoolean(defaultPrefs, SETTINGS_KEY_SYNC_SYS_CONTACTS);
		// commit writes synchronously before the follow-up work below, unlike the apply used for
		// the name format.
		defaultPrefs.edit().putBoolean(SETTINGS_KEY_SYNC_SYS_CONTACTS, val).commit();
		checkSyncContacts(val);
		if(!val){
			// Removing system contacts runs on a worker thread so the click handler returns at
			// once.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					AmoSystemContact.removeAll(SettingsActivity.this);
				}
			});
			t.start();
		} else {
			// Contacts held back while system contact sync was off become regular synced ones again
			ContentValues values = new ContentValues();
			values.put("synced", 1);
			DbHelper.getInstance().getContact().getWritableDatabase().update("Contact", values, "synced=?", new String[] { "2" });
			Utils.sync(this);
		}
	}
	
	/**
	 * Called on every toggle, so each call with checked=true builds a fresh SpinnerAdapter on the
	 * name-format view. The listener is attached only after the stored value is selected, so that
	 * first selection does not go through it.
	 */
	private void checkSyncContacts(boolean checked){
		findViewById(R.id.is_sync_sys_contacts).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
		
		ViewGroup vgNameFormat = (ViewGroup) findViewById(R.id.sys_contacts_settings_name_format);
		if(checked){
			vgNameFormat.setVisibility(View.VISIBLE);
			SpinnerAdapter<Integer> spinnerAdapter = 
					new SpinnerAdapter<Integer>(this)
					.setSpinner(vgNameFormat)
					.setName(getString(R.string.pref_title_sys_contacts_fio_format))
					.add(getString(R.string.First_name_Last_name), SettingsActivity.SYNC_CONTACT_IFO)
					.add(getString(R.string.Last_name_First_name), SettingsActivity.SYNC_CONTACT_FIO);

			spinnerAdapter.selectValue(SettingsActivity.getInt(defaultPrefs, SETTINGS_KEY_SYS_CONTACTS_NAME));
			
			spinnerAdapter.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {

				@Override
				public void onChange(String name, Object value, View spinner) {
					defaultPrefs.edit().putInt(SETTINGS_KEY_SYS_CONTACTS_NAME, (Integer) value).apply();
				}
			});
		} else {
			// GONE removes the name-format row from the layout, while the indicator above uses
			// INVISIBLE and keeps its space.
			vgNameFormat.setVisibility(View.GONE);
		}
	}

	/**
	 * Turning task sync off deletes calendar entries only when createAccount returns an account.
	 * Turning it on runs the same three calls as startSyncAll.
	 */
	public void toggleSyncTasks(View v){
		boolean val = !getBoolean(defaultPrefs, SETTINGS_KEY_SYNC_SYS_TASKS);
		defaultPrefs.edit().putBoolean(SETTINGS_KEY_SYNC_SYS_TASKS, val).commit();
		checkSyncTasks(val);
		if(!val){
            Account account = AmoSystemAccountCreator.createAccount(this);
            CalendarManager calendarManager = CalendarManagerCreator.createCalendarManager(this);
            if(account != null)
			    calendarManager.deleteAll();
		} else {
			Utils.clearLastModification(this);
			Utils.unlockService(this);
			Utils.sync(this);
		}
	}

	private void checkSyncTasks(boolean checked){
		findViewById(R.id.is_sync_sys_tasks).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * SMS and Wi-Fi-only toggles only store the flag and redraw; no work is started here.
	 */
	public void toggleSyncSms(View v){
		boolean val = !getBoolean(defaultPrefs, SETTINGS_KEY_SYNC_SMS);

		defaultPrefs.edit().putBoolean(SETTINGS_KEY_SYNC_SMS, val).commit();
		checkSyncSms(val);
	}

	private void checkSyncSms(boolean checked){
		findViewById(R.id.is_sync_sms).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
	}

	public void toggleSyncWifiOnly(View v){
		boolean val = !getBoolean(defaultPrefs, SETTINGS_KEY_SYNC_WIFI_ONLY);

		defaultPrefs.edit().putBoolean(SETTINGS_KEY_SYNC_WIFI_ONLY, val).commit();
		checkSyncWifiOnly(val);
	}

	private void checkSyncWifiOnly(boolean checked){
		findViewById(R.id.is_sync_wifi_only).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Order: clear the last-modification marker, unlock the service, then sync.
	 */
	public void startSyncAll(View v){
		Utils.clearLastModification(this);
		Utils.unlockService(this);
		Utils.sync(this);
	}
	
	public void showTour(View v){
		Intent i = new Intent(this, TourActivity.class);
		i.putExtra("from_settings", true);
		startActivity(i);
	}

	public void signOut(View v) {
		Utils.signOut(this);
		finish();
	}
	
	/**
	 * The indicator and the send-logs row follow the stored flag, so logs can be sent only while
	 * writing is enabled.
	 */
	public void toggleLogWrithing(View v){
		boolean val = !sph.getLogWritingEnabled();
		sph.setLogWritingEnabled(val);
		checkLogWritingEnabled(val);
	}

    /**
     * The stored flag and the analytics opt-out are kept as opposites: enabling sets opt-out to
     * false. The log line reads the opt-out back from the instance.
     */
    public void toggleGoogleAnalytics(View v){
        boolean val = !sph.isGoogleAnalyticsEnabled();
        sph.setGoogleAnalyticsEnabled(val);
        checkGoogleAnalyticsEnabled(val);

        GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(!val);
        Log.d(TAG, "Google app optOut: " + GoogleAnalytics.getInstance(this).getAppOptOut());
    }
	
	/**
	 * The indicator uses INVISIBLE to keep its space; the send-logs container uses GONE to drop
	 * out of the layout.
	 */
	private void checkLogWritingEnabled(boolean checked){
		findViewById(R.id.is_log_writing_enabled).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.sendLogsContainer).setVisibility(checked ? View.VISIBLE : View.GONE);
	}

    private void checkGoogleAnalyticsEnabled(boolean checked){
        findViewById(R.id.is_google_analytics_enabled).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
	
	public void sendLogs(View v){
		MailLogTask.sendMail(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			// The action-bar home button just closes the screen.
			case android.R.id.home:
				finish();
				break;
				
			default: 
				res = super.onOptionsItemSelected(item);
				break;
		}
            
        return res;
	}

	/**
	 * The account can vanish while this screen is in the background; on return, a missing account
	 * signs out and closes the screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();	
		if(AmoAccount.getInstance(this) == null){
			Utils.signOut(this);
			finish();
		}
	}
	
	/**
	 * Screen tracking starts in onStart and stops in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Utils.sendScreenName(this, TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.stopTrack(this);
	}

	public void ___convert_acc(View v) {
		startActivity(new Intent(this, ConvertAccActivity.class));
	}

    private void registerBroadcastReceiver(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("totouch.amocrm.ACTION_LOGOUT");

        // Any broadcast of the logout action closes this screen, including the one sent by exit.
        mBroadcastReceiver =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SettingsActivity.this.finish();
            }
        };

        registerReceiver(mBroadcastReceiver, intentFilter);
    }

	@Override
	protected void onDestroy() {
        // Removed before super.onDestroy, pairing with the registration at the start of onCreate.
        unregisterBroadcastReceiver();
		super.onDestroy();
	}

    private void unregisterBroadcastReceiver(){
        unregisterReceiver(mBroadcastReceiver);
    }
}
