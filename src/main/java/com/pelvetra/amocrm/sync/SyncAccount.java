/*
 * Pulls the current account from the server and stores it locally. getBuild builds the request
 * from getUrl and asks for totals only before the first sync. onSuccess then passes totals to the
 * SyncManager, replaces the lead statuses in the status table, saves the account over the existing
 * row, and hands the new account to updateAccount. updateAccount compares the old and new current
 * user and the user groups, rewrites group ids on contacts and leads when needed, and replaces
 * mSyncManager.mAmoAccount with a fresh shared AmoAccount instance.
 */
package com.pelvetra.amocrm.sync;

import android.content.ContentValues;
import android.net.Uri;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAccount extends SyncPullObject implements SyncInterface {
    public final String TAG = SyncAccount.class.getName();

    /**
     * Supplies the context, the database helper and the current account; updateAccount replaces
     * its mAmoAccount.
     */
    SyncManager mSyncManager;

    public SyncAccount(SyncManager syncManager) {
        mSyncManager = syncManager;
    }

    @Override
    public String getUrl() {
        return HttpRequestClient.getAccountUrl(mSyncManager.mAmoAccount.subdomain, "private/api/v2/json/accounts/current");
    }

    @Override
    public Uri getBuild(int offset, int limit) {
        Uri.Builder builder = Uri.parse(getUrl()).buildUpon();
        builder.appendQueryParameter("version2", "Y");

        // A last sync time of zero or less means no sync has finished yet, so only then is
        // append[total]=y added, and onSuccess passes the returned total object to setTotal.
        if (SharedPreferencesHelper.getInstance(mSyncManager.mContext).getLastSyncTime() <= 0) {
            builder.appendQueryParameter("append[total]", "y");
        }

        return builder.build();
    }

    @Override
    public boolean onSuccess(int code, JSONObject json) throws JSONException {
        if (json != null && !json.isNull("response")) {
            try {
                JSONObject response = json.getJSONObject("response");
                if (!response.isNull("account")) {
                    JSONObject account = response.getJSONObject("account");

                    if (!account.isNull("total")) {
                        mSyncManager.setTotal(account.getJSONObject("total"));
                    }

                    if (!account.isNull("leads_statuses")) {
                        JSONArray statuses = account.getJSONArray("leads_statuses");

                        // An empty status list leaves the table untouched. Otherwise every row is
                        // first marked not synced and each incoming status is saved, then
                        // deleteNotSynced drops what was not saved: with local statuses 1, 2, 3
                        // and a response holding 1 and 3, status 2 stays not synced and is
                        // deleted. Entries lacking id, name, color or editable are not saved, so
                        // they are deleted too.
                        if (statuses.length() > 0) {
                            mSyncManager.mDbHelper.getStatus().markAllNotSynced();

                            for (int i = 0; i < statuses.length(); i++) {
                                JSONObject st = statuses.getJSONObject(i);
                                if (st.has("id") && st.has("name") && st.has("color") && st.has("editable")) {
                                    AmoStatus status = new AmoStatus(mSyncManager.mContext);
                                    status.populate(st);
                                    status.deleted = 0;
                                    status.synced = 1;

                                    // An existing status is loaded and populated from the incoming
                                    // one, so the save goes through the stored record rather than
                                    // a fresh object.
                                    if (mSyncManager.mDbHelper.getStatus().isExist(status.id)) {
                                        AmoStatus currentStatus = mSyncManager.mDbHelper.getStatus().get(status.id);
                                        currentStatus.populate(status);
                                        status = currentStatus;
                                    }

                                    mSyncManager.mDbHelper.getStatus().save(status);
                                }
                            }

                            mSyncManager.mDbHelper.getStatus().deleteNotSynced();
                        }
                    }

                    AmoAccount newAcc = new AmoAccount(mSyncManager.mContext);
                    newAcc.populate(account);
                    newAcc.populateUsers(account.getJSONArray("users"));
                    newAcc.populateTaskTypes(account.getJSONArray("task_types"));
                    if (!account.isNull("custom_fields")) {
                        JSONObject custom_fields = account.getJSONObject("custom_fields");
                        newAcc.populateCustomFields(custom_fields);
                    }
                    // The new account takes the local row id of the current one so that save
                    // writes over that row.
                    newAcc._id = mSyncManager.mAmoAccount._id;
                    mSyncManager.mDbHelper.getAccount().save(newAcc);

                    updateAccount(newAcc);
                }
            } catch (JSONException e) {
                if (Log.Enabled()) {
                    Log.W(code + " " + json.toString(), e);
                }
            }
        }

        // Drops the cached AmoAccount instance on every path, including errors and responses
        // without an account.
        AmoAccount.clearInstance();

        return false;
    }

    @Override
    public void setAfterSync(int servTime) {

    }

    /**
     * Only when the new or old current user has a contact, company or lead view right equal to 2
     * are the two compared. A changed group or any changed view right sets clear, which resets
     * stored last-modification data through Utils.clearLastModification. Any exception, such as a
     * missing current user, is logged and skips the remaining checks.
     */
    private void updateAccount(AmoAccount newAcc) {
        boolean clear = false;
        try {
            AmoAccount.User newCurrentUser = newAcc.getCurrentUser();
            AmoAccount.User oldCurrentUser = mSyncManager.mAmoAccount.getCurrentUser();

            if (newCurrentUser.rights_contact_view == 2 || newCurrentUser.rights_company_view == 2 || newCurrentUser.rights_lead_view == 2 ||
                    oldCurrentUser.rights_contact_view == 2 || oldCurrentUser.rights_company_view == 2 || oldCurrentUser.rights_lead_view == 2) {
                if (newCurrentUser.group != oldCurrentUser.group || newCurrentUser.rights_lead_view != oldCurrentUser.rights_lead_view
                        || newCurrentUser.rights_contact_view != oldCurrentUser.rights_contact_view || newCurrentUser.rights_company_view
                        != oldCurrentUser.rights_company_view) {
                    clear = true;
                }

                SparseArray<AmoAccount.User> newUsers = newAcc.getAllUsers();
                SparseArray<AmoAccount.User> oldUsers = mSyncManager.mAmoAccount.getAllUsers();

                for (int i = 0; i < newUsers.size(); i++) {
                    int uid = newUsers.keyAt(i);
                    AmoAccount.User newUser = newUsers.get(uid);
                    // oldUser is null for a user absent from the old account, who has no group
                    // to move from and is passed over.
                    AmoAccount.User oldUser = oldUsers.get(uid);

                    // A user's contacts and leads get the new group_id when that user's group
                    // changed and either the new group is the new current user's group or the old
                    // group was the old current user's group. For example, user 5 moving from
                    // group 1 to group 2 while the current user is in group 2 updates every
                    // Contact and Lead row with responsible_user_id 5.
                    if (oldUser != null && newUser.group != oldUser.group && (newUser.group == newCurrentUser.group || oldUser.group == oldCurrentUser.group)) {
                        ContentValues cv = new ContentValues();
                        cv.put("group_id", newUser.group);
                        mSyncManager.mDbHelper.getContact().getWritableDatabase().update("Contact", cv, "responsible_user_id" +
                                "=?", new String[]{Integer.toString(uid)});
                        mSyncManager.mDbHelper.getLead().getWritableDatabase().update("Lead", cv, "responsible_user_id" + "=?",
                                new String[]{Integer.toString(uid)});
                    }
                }
            }

            if (clear) {
                Utils.clearLastModification(mSyncManager.mContext, 0);
            }
        } catch (Exception e) {
            if (Log.Enabled()) {
                Log.W(newAcc.toString(), e);
            }
        }

        // The cached instance is cleared and fetched again, so mSyncManager.mAmoAccount is
        // replaced by a fresh instance from AmoAccount.getInstance.
        AmoAccount.clearInstance();
        mSyncManager.mAmoAccount = AmoAccount.getInstance();
    }
}
