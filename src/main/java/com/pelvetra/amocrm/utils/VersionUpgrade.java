/*
 * Shows a non-cancellable progress dialog while a one-off background task moves stored data from
 * an older app version's format to the current one. The constructor compares the version code
 * saved in preferences with the running one. It flags an upgrade when a previous version is
 * recorded and differs; on a first run it just records the current version. onStart starts one
 * shared AsyncTask, which runs version-gated steps in ascending order: merging legacy per-table
 * database files into the main database, DbHelper schema upgrades, re-saving credentials, copying
 * preferences and saving the account language. The static task and shown fields let a dialog
 * recreated mid-upgrade reuse the running task and still be closed at its end.
 */
package com.pelvetra.amocrm.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.sync.SyncContactPull;
import com.pelvetra.amocrm.sync.SyncLeadPull;
import com.pelvetra.amocrm.sync.SyncLink;
import com.pelvetra.amocrm.sync.SyncNotePull;
import com.pelvetra.amocrm.sync.SyncNoteSmsOut;
import com.pelvetra.amocrm.sync.SyncTaskPull;

import java.io.File;
import java.util.HashMap;

/**
 * Shown through the usual Dialog.show(), which calls onStart; the constructor must have run first
 * so that last_app_version and mRequiresUpdate are set before the task reads them.
 */
public class VersionUpgrade extends ProgressDialog {
    /**
     * The single upgrade task shared by every instance, so a second dialog never starts a second
     * upgrade; reset to null in onPostExecute.
     */
    static AsyncTask task;
    /**
     * The dialog started last; the task closes this one, so a dialog recreated while the upgrade
     * runs is closed too. Cleared with task.
     */
    static VersionUpgrade shown;
    /**
     * Version code read from preferences at construction; zero or less means no earlier version
     * was recorded.
     */
    int last_app_version;
    /**
     * -1 means nothing to upgrade and 1 means an upgrade is needed; it is an int so it can travel
     * to the task as its third Integer parameter.
     */
    int mRequiresUpdate = -1;

    public VersionUpgrade(Context context) {
        super(context);
        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(getContext());
        last_app_version = sph.getLastAppVersion();
        // Example: stored 27 and running 30 differ and 27 > 0, so the upgrade is flagged; when
        // they are equal nothing is set up and the flag stays -1.
        if (amocrmApp.getVersionCode() != last_app_version) {
        	if(last_app_version > 0) {
	            mRequiresUpdate = 1;
	            setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progress_drawable));
	            setMessage(getContext().getText(R.string.ui_activity_version_upgrade));
	            setIndeterminate(true);
	            // The user cannot dismiss the dialog while the data is being moved; only the
	            // task's onPostExecute closes it.
	            setCancelable(false);
        	} else {
        		// On a fresh install there is nothing to migrate, so saving the current code makes
        		// the next launch compare equal.
        		SharedPreferencesHelper.getInstance(getContext()).setAppVersion(amocrmApp.getVersionCode());	
        	}
        }
    }

    @Override
    public void onStart() {
        // Without an upgrade the dialog closes at once, but the method goes on: a task is still
        // created with params[2] = -1, so doInBackground skips doUpgrade and onPostExecute clears
        // the static fields.
        if (mRequiresUpdate < 0) {
            cancel();
        }
        shown = this;
        // Only the first onStart creates a task; a dialog recreated during the upgrade just
        // becomes the new shown.
        if (task == null) {
            task = new AsyncTask<Integer, String, Boolean>() {
                @Override
                protected Boolean doInBackground(Integer... params) {
                    //params[0]=app_version
                    //params[1]=amocrmApp.getVersionCode()
                    //params[2]=bool mRequiresUpdate
                    if (params[2] > 0) {
                        // The new version is saved only when doUpgrade returns true, so after a
                        // false return (temporary database) the next launch runs the upgrade
                        // again.
                        if (doUpgrade(params[0], params[1])) {
                            SharedPreferencesHelper.getInstance(getContext()).setAppVersion(amocrmApp.getVersionCode());
                        }
                    }
                    // Always true, so onPostExecute closes the dialog even when doUpgrade was
                    // skipped or returned false.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // Closes whichever dialog registered last in shown, not necessarily the
                        // one that started the task.
                        shown.cancel();
                    }
                    // Clearing both fields lets a later onStart start a fresh task.
                    task = null;
                    shown = null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    // Each publishProgress call here passes one string, shown on its own line
                    // under the base upgrade message, such as the step text built below.
                    shown.setMessage(getContext().getText(R.string.ui_activity_version_upgrade) + "\n" + Utils.implode("\n", values));
                }

                // Every block whose version test holds runs, and the blocks are independent. Going
                // from 23 to 32 runs all of them except the one that needs the old version to be
                // exactly 28. The method returns false only for a temporary database. Blocks that
                // catch their own exceptions still end in success.
                private boolean doUpgrade(int old_ver, int new_ver) {
                    boolean success = false;
                    DbHelper mDbHelper = DbHelper.getInstance();
                    
                    // Returns before any step, so nothing is moved and the stored version stays
                    // unchanged.
                    if(mDbHelper.isTemp()) return success; //с временной базой обновление не выполняется
                    
                    // Each legacy file is handled only if it exists and is deleted once copied, so
                    // a rerun after an interruption skips the files already merged.
                    if ((old_ver < 24) && (new_ver >= 24)) {
                        // подключение к старым файлам баз данных
                        String acc_id = SharedPreferencesHelper.getInstance(getContext()).getAccountId();
                        dbMigrate migrate = new dbMigrate(getContext());
                        // The "%" is replaced by the step number; for example, step 3 becomes
                        // "<Step> 3 <of> 18" with the localized words. The total 18 is fixed and
                        // matches the last step published.
                        String step = getContext().getString(R.string.Step) + " % " + getContext().getString(R.string.of) + " 18";
                        publishProgress(step.replace("%", "1"));
                        File check = getContext().getDatabasePath("Account.db");
                        if (check.exists()) {
                            // Passes the old file and table, no column map, no filter, and the
                            // main writable database with the target table name; later copies
                            // follow the same argument order.
                            migrate.copy("Account.db", "Account", null, null, mDbHelper.getWritableDatabase(), "Account");
                            getContext().deleteDatabase("Account.db");
                        }
                        publishProgress(step.replace("%", "2"));
                        check = getContext().getDatabasePath("Link.db");
                        if (check.exists()) {
                            SQLiteDatabase oldDb = getContext().openOrCreateDatabase("Link.db", SQLiteDatabase.OPEN_READWRITE, null);
                            // Turns zero ids into NULL in the old link table before copying, so
                            // copied links carry NULL rather than 0 for a missing contact or lead.
                            oldDb.execSQL("UPDATE ContactLeadLink SET _contact_id=null WHERE _contact_id=0");
                            oldDb.execSQL("UPDATE ContactLeadLink SET contact_id=null WHERE contact_id=0");
                            oldDb.execSQL("UPDATE ContactLeadLink SET _lead_id=null WHERE _lead_id=0");
                            oldDb.execSQL("UPDATE ContactLeadLink SET lead_id=null WHERE lead_id=0");
                            //оставляем только те записи, которые не удалены
                            migrate.copy("Link.db", "ContactLeadLink", null, new String[]{"deleted <> 1"}, mDbHelper.getWritableDatabase(), "ContactLeadLink");
                            getContext().deleteDatabase("Link.db");
                        }
                        publishProgress(step.replace("%", "3"));
                        check = getContext().getDatabasePath("Contact.db");
                        if (check.exists()) {
                            // Every entry pairs a column with itself except _company_id, which is
                            // paired with company_id.
                            HashMap<String, String> ht = new HashMap<String, String>();
                            ht.put("_id", "_id");
                            ht.put("id", "id");
                            ht.put("date_create", "date_create");
                            ht.put("created_user_id", "created_user_id");
                            ht.put("name", "name");
                            ht.put("sname", "sname");
                            ht.put("type", "type");
                            ht.put("photo", "photo");
                            ht.put("responsible_user_id", "responsible_user_id");
                            ht.put("last_modified", "last_modified");
                            ht.put("_company_id", "company_id");
                            ht.put("deleted", "deleted");
                            ht.put("synced", "synced");
                            ht.put("group_id", "group_id");
                            //оставляем только те записи, которые не удалены и принадлежат нужному аккаунту
                            migrate.copy("Contact.db", "Contact", ht, new String[]{"deleted <> 1", "account_id=" + acc_id}, mDbHelper.getWritableDatabase(), "Contact");
                            publishProgress(step.replace("%", "4"));
                            // Runs on the main database after the copy, so copied contacts with
                            // synced = 2 end up with synced = 1.
                            mDbHelper.getWritableDatabase().execSQL("UPDATE Contact SET synced = 1 WHERE synced = 2");
                            publishProgress(step.replace("%", "5"));
                            // Contact.db also holds a Tags table, copied into TagsContact; the
                            // file is deleted only after both copies.
                            migrate.copy("Contact.db", "Tags", null, null, mDbHelper.getWritableDatabase(), "TagsContact");
                            getContext().deleteDatabase("Contact.db");
                        }
                        publishProgress(step.replace("%", "6"));
                        check = getContext().getDatabasePath("Lead.db");
                        if (check.exists()) {
                            HashMap<String, String> ht = new HashMap<String, String>();
                            ht.put("_id", "_id");
                            ht.put("id", "id");
                            ht.put("date_create", "date_create");
                            ht.put("name", "name");
                            ht.put("last_modified", "last_modified");
                            ht.put("created_user_id", "created_user_id");
                            ht.put("responsible_user_id", "responsible_user_id");
                            ht.put("status_id", "status_id");
                            ht.put("price", "price");
                            ht.put("_company_id", "company_id");
                            ht.put("deleted", "deleted");
                            ht.put("synced", "synced");
                            ht.put("group_id", "group_id");
                            //оставляем только те записи, которые не удалены и принадлежат нужному аккаунту
                            migrate.copy("Lead.db", "Lead", ht, new String[]{"deleted <> 1", "account_id=" + acc_id}, mDbHelper.getWritableDatabase(), "Lead");
                            publishProgress(step.replace("%", "7"));
                            migrate.copy("Lead.db", "Tags", null, null, mDbHelper.getWritableDatabase(), "TagsLead");
                            getContext().deleteDatabase("Lead.db");
                        }
                        publishProgress(step.replace("%", "8"));
                        check = getContext().getDatabasePath("CustomField.db");
                        if (check.exists()) {
                            SQLiteDatabase oldDb = getContext().openOrCreateDatabase("CustomField.db", SQLiteDatabase.OPEN_READWRITE, null);
                            // CustomFieldValue
                            migrate.from(oldDb, "CustomFieldValue", null);
                            publishProgress(step.replace("%", "9"));
                            migrate.to(mDbHelper.getWritableDatabase(), "CustomFieldValue", new dbMigrate.OnBeforeInsertion() {
                                private String code;

                                @Override
                                public ContentValues ContentValuesPreset(ContentValues cv) {
                                    // Only PHONE values gain a value_search column holding the
                                    // normalized number; rows with other codes pass through
                                    // unchanged.
                                    code = cv.getAsString("code");
                                    if ((code != null) && (code.equals("PHONE")))
                                        cv.put("value_search", Utils.normalizePhone(cv.getAsString("value")));
                                    return cv;
                                }
                            });
                            // The old connection is closed before its file is deleted.
                            oldDb.close();
                            getContext().deleteDatabase("CustomField.db");
                        }
                        publishProgress(step.replace("%", "10"));
                        // Tasks are copied after contacts and leads, and notes after tasks, so the
                        // id lookups in their hooks find rows that are already in the main
                        // database.
                        check = getContext().getDatabasePath("Task.db");
                        if (check.exists()) {
                            SQLiteDatabase oldDb = getContext().openOrCreateDatabase("Task.db", SQLiteDatabase.OPEN_READWRITE, null);
                            migrate.from(oldDb, "Task", "deleted <> 1 and account_id = " + acc_id);
                            publishProgress(step.replace("%", "11"));
                            // Same element id resolution as for notes below; tasks linked to tasks
                            // resolve against tasks already copied in this run.
                            migrate.to(mDbHelper.getWritableDatabase(), "Task", new dbMigrate.OnBeforeInsertion() {
                                @Override
                                public ContentValues ContentValuesPreset(ContentValues cv) {
                                    int element_type = cv.getAsInteger("element_type");
                                    if (element_type > 0) {
                                        long element_id = cv.getAsInteger("element_id");
                                        // Only rows with a positive old element_id and no positive
                                        // _element_id are resolved; a row that already has a local
                                        // id keeps it.
                                        if ((element_id > 0) && (cv.getAsInteger("_element_id") <= 0)) {
                                            int _element_id = 0;
                                            switch (element_type) {
                                                case 1:
                                                case 3:
                                                    _element_id = mDbHelper.getContact().getInnerId(element_id);
                                                    break;
                                                case 2:
                                                    _element_id = mDbHelper.getLead().getInnerId(element_id);
                                                    break;
                                                case 4:
                                                    _element_id = mDbHelper.getTask().getInnerId(element_id);
                                                    break;
                                            }
                                            if (_element_id > 0) {
                                                cv.put("_element_id", _element_id);
                                            }
                                        }
                                    }
                                    return cv;
                                }
                            });
                            oldDb.close();
                            getContext().deleteDatabase("Task.db");
                        }
                        publishProgress(step.replace("%", "12"));
                        check = getContext().getDatabasePath("Note.db");
                        if (check.exists()) {
                            SQLiteDatabase oldDb = getContext().openOrCreateDatabase("Note.db", SQLiteDatabase.OPEN_READWRITE, null);
                            migrate.from(oldDb, "Note", "deleted <> 1 and account_id = " + acc_id);
                            publishProgress(step.replace("%", "13"));
                            migrate.to(mDbHelper.getWritableDatabase(), "Note", new dbMigrate.OnBeforeInsertion() {
                                @Override
                                public ContentValues ContentValuesPreset(ContentValues cv) {
                                    // element_type 1 and 3 resolve through contacts, 2 through
                                    // leads and 4 through tasks; other types keep their values.
                                    // Example: a note with element_type 2, element_id 5001 and
                                    // _element_id 0 gets _element_id set to the local id of lead
                                    // 5001. If that lookup gives 0, the note keeps 0.
                                    int element_type = cv.getAsInteger("element_type");
                                    if (element_type > 0) {
                                        long element_id = cv.getAsInteger("element_id");
                                        if ((element_id > 0) && (cv.getAsInteger("_element_id") <= 0)) {
                                            int _element_id = 0;
                                            switch (element_type) {
                                                case 1:
                                                case 3:
                                                    _element_id = mDbHelper.getContact().getInnerId(element_id);
                                                    break;
                                                case 2:
                                                    _element_id = mDbHelper.getLead().getInnerId(element_id);
                                                    break;
                                                case 4:
                                                    _element_id = mDbHelper.getTask().getInnerId(element_id);
                                                    break;
                                            }
                                            if (_element_id > 0) {
                                                cv.put("_element_id", _element_id);
                                            }
                                        }
                                    }
                                    return cv;
                                }
                            });
                            oldDb.close();
                            getContext().deleteDatabase("Note.db");
                        }
                        publishProgress(step.replace("%", "14"));
                        check = getContext().getDatabasePath("Tag.db");
                        if (check.exists()) {
                            HashMap<String, String> ht = new HashMap<String, String>();
                            ht.put("_id", "_id");
                            ht.put("id", "id");
                            ht.put("name", "name");
                            ht.put("element_type", "element_type");
                            ht.put("synced", "synced");
                            // Tags are filtered only by account, not by a deleted flag.
                            migrate.copy("Tag.db", "Tag", ht, new String[]{"account_id = " + acc_id}, mDbHelper.getWritableDatabase(), "Tag");
                            getContext().deleteDatabase("Tag.db");
                        }
                        publishProgress(step.replace("%", "15"));
                        check = getContext().getDatabasePath("Status.db");
                        if (check.exists()) {
                            HashMap<String, String> ht = new HashMap<String, String>();
                            ht.put("_id", "_id");
                            ht.put("id", "id");
                            ht.put("name", "name");
                            ht.put("color", "color");
                            ht.put("sort", "sort");
                            ht.put("editable", "editable");
                            ht.put("deleted", "deleted");
                            ht.put("synced", "synced");
                            // Statuses likewise keep the deleted column and are filtered by
                            // account only.
                            migrate.copy("Status.db", "Status", ht, new String[]{"account_id = " + acc_id}, mDbHelper.getWritableDatabase(), "Status");
                            getContext().deleteDatabase("Status.db");
                        }
                        publishProgress(step.replace("%", "16"));
                        // The three search tables are copied unfiltered as steps 16 to 18; the
                        // file is deleted only after all three.
                        check = getContext().getDatabasePath("Search.db");
                        if (check.exists()) {
                            // SearchContact
                            HashMap<String, String> ht = new HashMap<String, String>();
                            ht.put("_contact_id", "_contact_id");
                            ht.put("text", "text");
                            migrate.copy("Search.db", "SearchContact", ht, null, mDbHelper.getWritableDatabase(), "SearchContact");
                            publishProgress(step.replace("%", "17"));
                            // SearchLead
                            HashMap<String, String> ht1 = new HashMap<String, String>();
                            ht1.put("_lead_id", "_lead_id");
                            ht1.put("text", "text");
                            migrate.copy("Search.db", "SearchLead", ht1, null, mDbHelper.getWritableDatabase(), "SearchLead");
                            publishProgress(step.replace("%", "18"));
                            // SearchTask
                            HashMap<String, String> ht2 = new HashMap<String, String>();
                            ht2.put("_task_id", "_task_id");
                            ht2.put("text", "text");
                            migrate.copy("Search.db", "SearchTask", ht2, null, mDbHelper.getWritableDatabase(), "SearchTask");
                            getContext().deleteDatabase("Search.db");
                        }
                    }


                    // Schema step 1 to 2, run whenever the previous version is below 28; unlike
                    // the 2 to 3 step, it is not wrapped in a try.
                    if ((amocrmApp.getVersionCode() >= 28)&&(old_ver < 28)){

                        DbHelper.getInstance().onUpgrade(DbHelper.getInstance().getWritableDatabase(), 1, 2);
                    }

                    // Runs only when the previous version is exactly 28; an upgrade from 27 to 29
                    // skips it. The stored password is decrypted with a fixed key string and saved
                    // again with the login.
                    if ((amocrmApp.getVersionCode() >= 29)&&(old_ver == 28)){

                        // расшифровываем сохранённый пароль и сохраняем учётные данные заново
                        SharedPreferencesHelper  helper =SharedPreferencesHelper.getInstance(getContext());
                        SharedPreferencesHelper.Credential credential = helper.getCredential();
                        try {
                            // If decryption throws, the password is left as read and still saved
                            // by the next statement.
                            credential.password = EncryptString.decrypt("adgaA137FDAS3jdbwpzgnb", credential.password);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        helper.saveCredential(credential.login, credential.password);
                    }


                    // Schema step 2 to 3; an exception is printed, the remaining steps continue
                    // and the upgrade still counts as successful.
                    if ((amocrmApp.getVersionCode() >= 30)&&(old_ver < 30)){
                        try {
                            DbHelper.getInstance().onUpgrade(DbHelper.getInstance().getWritableDatabase(), 2, 3);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }


                    /**
                     * с версии 31 приложение работает через новую версию shared preferences,
                     * поэтому копируем все настройки из старого файла
                     * */

                    if ((amocrmApp.getVersionCode() >= 31)&&(old_ver < 31)) {
                        // Copies preferences when crossing version 31 from below.
                        copySharedPreferences();
                    }


                    // Depends only on the running version being exactly 32, so it runs on any
                    // upgrade into 32 whatever the old version, and is skipped by later versions.
                    if (amocrmApp.getVersionCode()==32){
                        try {
                            /**
                             * сохраняем в новом формате язык аккаунта
                             * */
                            AmoAccount account = AmoAccount.getInstance();
                            // The language is saved only when the account has one; any exception
                            // is printed and does not stop the upgrade.
                            if (account.language!=null) {
                                SharedPreferencesHelper.getInstance(amocrmApp.getContext()).saveAccLanguage(account.language);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Reached after all version blocks, so the caller saves the new version code.
                    success = true;
                    return success;
                }

            }.execute(last_app_version, amocrmApp.getVersionCode(), mRequiresUpdate);
        }
    }


    /**
     * данные из старого шаред преференсес переносим в новый
     * */
    private void copySharedPreferences(){

        // Reads each setting from the old store through PreferencesMigrate and writes it with the
        // matching SharedPreferencesHelper setter. An exception stops the copying at that setting:
        // later values stay uncopied and the upgrade still reports success.
        try {
            SharedPreferencesHelper helperNew = SharedPreferencesHelper.getInstance(getContext());
            PreferencesMigrate helperOld = new PreferencesMigrate(getContext());
            helperNew.saveDeltaTime(helperOld.getDeltaTime());
            helperNew.saveLockService(helperOld.getLockService());


            helperNew.saveAuth(helperOld.isAuth());
            helperNew.setLastSyncTime(helperOld.getLastSyncTime());
            helperNew.setSyncFrequency(helperOld.getSyncFrequency());
            helperNew.setTaskNotificationInterval(helperOld.getTaskNotificationInterval());
            helperNew.setDisplayWidth(helperOld.getDisplayWidth());
            helperNew.setDisplayDensity(helperOld.getDisplayDensity());

            // setLM values are keyed by a sync class's simple name, with suffixes for note element
            // kinds and contact types "1" and "3"; each key is built the same way on both sides,
            // so every value keeps its key.
            helperNew.setLM(SyncLeadPull.class.getSimpleName(), helperOld.getLM(SyncLeadPull.class.getSimpleName()));
            helperNew.setLM(SyncLink.class.getSimpleName(), helperOld.getLM(SyncLink.class.getSimpleName()));
            helperNew.setLM(SyncNotePull.class.getSimpleName() + "company", helperOld.getLM(SyncNotePull.class.getSimpleName() + "company"));
            helperNew.setLM(SyncNotePull.class.getSimpleName() + "task", helperOld.getLM(SyncNotePull.class.getSimpleName() + "task"));
            helperNew.setLM(SyncNotePull.class.getSimpleName() + "lead", helperOld.getLM(SyncNotePull.class.getSimpleName() + "lead"));
            helperNew.setLM(SyncNotePull.class.getSimpleName() + "contact", helperOld.getLM(SyncNotePull.class.getSimpleName() + "contact"));

            helperNew.setLM(SyncNoteSmsOut.class.getSimpleName(), helperOld.getLM(SyncNoteSmsOut.class.getSimpleName()));
            helperNew.setLM(SyncContactPull.class.getSimpleName() + "1", helperOld.getLM(SyncContactPull.class.getSimpleName() + "1"));
            helperNew.setLM(SyncContactPull.class.getSimpleName() + "3", helperOld.getLM(SyncContactPull.class.getSimpleName() + "3"));

            helperNew.setLM(SyncTaskPull.class.getSimpleName(), helperOld.getLM(SyncTaskPull.class.getSimpleName()));

            helperNew.setLogWritingEnabled(helperOld.getLogWritingEnabled());
            helperNew.setGoogleAnalyticsEnabled(helperOld.isGoogleAnalyticsEnabled());
            helperNew.setIsNewAPI(helperOld.isNewAPI());
        } catch (Exception e){
            e.printStackTrace();
        }

    }
}
