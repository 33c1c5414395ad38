/*
 * Copies locally stored CRM contacts into the Android system address book under the app's account,
 * and marks each one as synced in the local database. insertContactsToPhoneBook walks the
 * not-yet-synced contacts, turns each into an AmoSystemContact, and hands them in chunks to
 * bulkInsert. bulkInsert turns every contact into ContentProviderOperations and applies them in
 * batches. New contacts get a raw contact row plus data rows linked by back references. Existing
 * ones get in-place updates, or delete-then-insert for multi-valued kinds. After a successful
 * batch the contacts are marked synced, and a notification shows progress throughout.
 */
package com.pelvetra.amocrm.utils;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoSystemAccountCreator;
import com.pelvetra.amocrm.model.AmoSystemContact;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance methods build and apply operation batches against mContext's content resolver. Static
 * methods drive the whole pass and map CRM type codes to ContactsContract constants.
 */
public class SystemContactUtils {
    /**
     * Maps CRM IM type codes to Im.PROTOCOL_* values; filled once by the static block and only
     * read afterwards.
     */
    private static HashMap<String, Integer> mImProtocolTypesMap = new HashMap<>();
    /**
     * Maps CRM phone type codes to Phone.TYPE_* values. WORKDD has no direct system type, so it
     * becomes TYPE_CUSTOM.
     */
    private static HashMap<String, Integer> mPhoneTypesMap = new HashMap<>();
    /**
     * Sentinel passed as the back-reference index on the update path. Real indexes come from
     * ops.size() and are never negative, so -4 cannot collide with one.
     */
    public static final int DONT_USE_BACK_REFERENCES = -4;
    /**
     * Custom MIME type for the app's own data row, which carries a label, a view-profile text and
     * sync_id2.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amocrm.contact";
    /**
     * Status value handed to setSynced once a contact's operations have been applied.
     */
    public static final int SYNCED_WITH_PHONE = 2;
    private final Context mContext;

    static {
        mImProtocolTypesMap.put("SKYPE", ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);
        mImProtocolTypesMap.put("JABBER", ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
        mImProtocolTypesMap.put("GTALK", ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
        mImProtocolTypesMap.put("MSN", ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);
        mImProtocolTypesMap.put("ICQ", ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
        mImProtocolTypesMap.put("OTHER", ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);

        mPhoneTypesMap.put("WORK", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        mPhoneTypesMap.put("WORKDD", ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        mPhoneTypesMap.put("MOB", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        mPhoneTypesMap.put("FAX", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        mPhoneTypesMap.put("HOME", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        mPhoneTypesMap.put("OTHER", ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
    }

    public SystemContactUtils(Context context) {
        mContext = context;
    }

    /**
     * Contacts with a positive _id already have a raw contact and go through update(); the rest go
     * through add(). Only updated contacts' sync_id2 values are collected here, because inserted
     * ones are identified later from the batch results. An empty list applies nothing.
     */
    public void bulkInsert(List<AmoSystemContact> contactList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ArrayList<Integer> updatedContactsIds = new ArrayList<>();
        for (int i = 0; i < contactList.size(); i++) {
            AmoSystemContact contact = contactList.get(i);
            if (contact._id > 0) {
                update(ops, contact);
                updatedContactsIds.add(contact.sync_id2);
            } else {
                add(ops, contact);
            }
            // The size check runs after a whole contact's operations are appended, so a batch can
            // pass 445 by one contact's worth. For example, 440 queued ops plus a contact adding
            // 12 gives a batch of 452. The last index forces a flush so the tail is never left
            // unapplied.
            if (ops.size() > 445 || i == contactList.size() - 1) {
                try {
                    applyOperations(ops, updatedContactsIds);
                } catch (RemoteException | OperationApplicationException e) {
                    // On failure applyOperations throws before any setSynced call. Every contact
                    // in this batch therefore stays not-synced locally while its ops are still
                    // discarded below.
                    if (Log.Enabled()) {
                        Log.W("Error during apply operations", e);
                    }
                }
                // Both lists are reset after success and failure alike. This keeps add()'s
                // back-reference indexes relative to the next batch, which starts at index 0.
                ops.clear();
                updatedContactsIds.clear();
            }
        }
    }

    private void applyOperations(ArrayList<ContentProviderOperation> ops, ArrayList<Integer> updatedContactsIds) throws RemoteException, OperationApplicationException {
        // applyBatch runs the operations in list order and returns one result per operation at the
        // same index. Back references in later ops depend on that ordering.
        ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // Updated contacts are marked from the collected ids. Inserted ones can only be found
        // through the result URIs, which are handled next.
        setUpdatedContactSynced(updatedContactsIds);
        setInsertedContactsSynced(results);
    }

    private void setInsertedContactsSynced(ContentProviderResult[] results) {
        // Insert results carry the new row's URI. Update and delete results carry a row count and
        // a null URI, which the null check skips.
        for (ContentProviderResult result : results) {
            Uri operationUri = result.uri;
            if (operationUri != null) {
                List<String> pathSegments = operationUri.getPathSegments();
                // Data-row inserts return URIs under the data path. Only the raw_contacts results
                // stand for a whole contact, one per add() call.
                if (pathSegments.get(0).equals("raw_contacts")) {
                    Cursor insertedContactCursor = mContext.getContentResolver().query(operationUri, null, null, null, null);
                    try {
                        if (insertedContactCursor.moveToFirst()) {
                            // SYNC2 was filled from sync_id2 in addRawContactOperation, so reading
                            // it back gives the local contact id to mark as synced.
                            String _id = insertedContactCursor.getString(insertedContactCursor.getColumnIndex(ContactsContract.RawContacts.SYNC2));
                            DbHelper.getInstance().getContact().setSynced(Integer.valueOf(_id), SYNCED_WITH_PHONE);
                            if (Log.Enabled()) {
                                writeToLog(operationUri, insertedContactCursor, _id);
                            }
                        }
                    } finally {
                        // The cursor is closed even if parsing or marking throws, though such an
                        // exception still propagates out of bulkInsert.
                        insertedContactCursor.close();
                    }
                }
            }
        }
    }

    private void setUpdatedContactSynced(ArrayList<Integer> updatedContactsIds) {
        for (Integer updatedContactsId : updatedContactsIds) {
            DbHelper.getInstance().getContact().setSynced(updatedContactsId, SYNCED_WITH_PHONE);
        }
    }

    private void writeToLog(Uri newOperationUri, Cursor insertedContactCursor, String _id) {
        String id = insertedContactCursor.getString(insertedContactCursor.getColumnIndex(ContactsContract.RawContacts.SYNC1));
        String name = insertedContactCursor.getString(insertedContactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        // parseId takes the last path segment of the insert URI, which is the new raw contact's
        // id.
        long contactId = ContentUris.parseId(newOperationUri);

        Log.W(3, "ADDED SYSTEM CONTACT , _id = " + _id + ", id = " + id + " WITH RAW_CONTACT_ID = " + contactId + " NAME = " + name);
    }

    private void add(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        // Captured before the raw contact insert is appended, so count is that operation's index
        // in the current batch. Every data row below back-references it to get the new
        // RAW_CONTACT_ID. For example, with 30 ops already queued, the raw contact op sits at
        // index 30 and all its data rows reference 30.
        int count = ops.size();

        // This must stay the first operation of add(), since count points at whatever is appended
        // here.
        addRawContactOperation(ops, contact);

        addNameOperation(ops, contact, count);

        addPhoneNumbersOperation(ops, contact, count);

        addImsOperation(ops, contact, count);

        addAmericanAddressOperation(ops, contact, count);

        addOrganizationOperation(ops, contact, count);

        addShortAddressOperation(ops, contact, count);

        addWebOperation(ops, contact, count);

        addCustomTypeOperation(ops, contact, count);

        addPhotoOperation(ops, contact, count);

        addEmailsOperation(ops, contact, count);

        addBirthDayOperation(ops, contact, count);
    }

    /**
     * Single-valued kinds are updated in place by raw contact id and MIME type. If such a row does
     * not exist, the update matches nothing and nothing is written. Photos, phones, addresses,
     * emails and IMs are instead deleted and re-inserted so the phone ends up with exactly the
     * current set.
     */
    private void update(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {

        addUpdateRawContactOperation(ops, contact);

        addUpdateNameOperation(ops, contact);

        addUpdatePhotoOperation(ops, contact);

        addUpdatePhoneNumbersOperation(ops, contact);

        addUpdateOrganizationOperation(ops, contact);

        addUpdateAddressesOperation(ops, contact);

        addUpdateWebOperation(ops, contact);

        addUpdateCustomTypeOperation(ops, contact);

        addUpdateEmailsOperation(ops, contact);

        addUpdateImsOperation(ops, contact);

        addUpdateBirthDayOperation(ops, contact);
    }

    public static void insertContactsToPhoneBook(Context ctx) {
        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(ctx);
        Account mAccount = AmoSystemAccountCreator.createAccount(ctx);
        DbHelper dbh = DbHelper.getInstance();

        // Runs before the auth check, so visibility is attempted even when no sync follows.
        setSystemContactsVisible(ctx, dbh);

        // Without a login or an account there is nothing to sync, and no notification or cursor
        // work happens.
        if (sharedPreferencesHelper.isAuth() && mAccount != null) {
            Cursor notSyncedCursor = dbh.getContact().getAllNotSyncedWithPhone();
            List<AmoSystemContact> contactList = new ArrayList<>();
            int notSyncedContactsCount = notSyncedCursor.getCount();
            // The first call shows 1 of N. With N = 0, max 0 < progress 1 makes the bar
            // indeterminate.
            publishProgress(ctx, 1, notSyncedContactsCount);
            try {
                boolean isFinished = false;
                int totalInsertedCount = 0;
                while (notSyncedCursor.moveToNext()) {
                    addSystemContactToList(ctx, dbh, notSyncedCursor, contactList);
                    // The final partial chunk is flushed once queued plus already-pushed contacts
                    // equal the cursor count. For example, with 230 contacts, chunks go out at 101
                    // and 202, and the remaining 28 go out when the sum reaches 230. Contacts
                    // whose sync() returns null are never queued, so then the sum falls short and
                    // the rest is flushed after the loop.
                    isFinished = contactList.size() + totalInsertedCount == notSyncedContactsCount;
                    // More than 100 means a chunk is pushed as soon as the 101st contact is
                    // queued.
                    if (contactList.size() > 100 || isFinished) {
                        // The returned value is how many contacts were queued, not how many were
                        // applied. A failed batch is only logged inside bulkInsert, yet the
                        // counter still advances.
                        totalInsertedCount += insertSystemContacts(ctx, contactList);
                        publishProgress(ctx, totalInsertedCount, notSyncedContactsCount);
                    }
                    // Once fewer than 25 contacts remain unpushed, passing (2, 1) gives max 1
                    // below progress 2, so the bar turns indeterminate. It is reposted on every
                    // remaining iteration.
                    if (notSyncedContactsCount - totalInsertedCount < 25) {
                        publishProgress(ctx, 2, 1);
                    }
                }
                // Catches the tail the in-loop check misses when some contacts were skipped
                // because sync() returned null.
                if (contactList.size() > 0) {
                    insertSystemContacts(ctx, contactList);
                }
            } catch (Exception ex) {
                // Any exception here, including one from building a single contact, ends the whole
                // pass. Chunks already applied stay applied and marked.
                if (Log.Enabled()) {

                    Log.W("SYSTEM CONTACT EXCEPTION", ex);
                }
                ex.printStackTrace();
            } finally {
                notSyncedCursor.close();
            }
            // Reached after the finally block whether or not the pass completed, because the catch
            // swallows every exception.
            Utils.clearNotification(ctx);
        }
    }

    private static int insertSystemContacts(Context ctx, List<AmoSystemContact> contactList) {
        // A fresh instance per chunk is enough, since the only instance state is the context.
        SystemContactUtils contactUtils = new SystemContactUtils(ctx);
        contactUtils.bulkInsert(contactList);
        // Read before clear(), because clear() empties the caller's list for the next chunk.
        int totalInsertedCount = contactList.size();
        contactList.clear();
        return totalInsertedCount;
    }

    private static void addSystemContactToList(Context ctx, DbHelper dbh, Cursor notSyncedWithPhone, List<AmoSystemContact> contactList) {
        AmoContact contact = getAmoContact(dbh, notSyncedWithPhone);
        // Calls are loaded onto the contact before conversion, so sync() sees them.
        Utils.fetchCallsForContact(dbh, contact);
        AmoSystemContact systemContact = new AmoSystemContact(ctx, contact).sync();
        // A null from sync() means the contact is left out of this pass and never counted as
        // inserted.
        if (systemContact != null) {
            contactList.add(systemContact);
        }
    }

    private static AmoContact getAmoContact(DbHelper dbh, Cursor notSyncedWithPhone) {
        // Uses the _id column of the cursor's current row to load the full contact. The caller
        // must have positioned the cursor first.
        return dbh.getContact().get(notSyncedWithPhone.getInt(notSyncedWithPhone.getColumnIndex("_id")));
    }

    /**
     * Runs its own query and uses only the first not-synced contact, as any contact can reach the
     * system account. With no such contact it does nothing.
     */
    public static void setSystemContactsVisible(Context ctx, DbHelper dbh) {
        Cursor cursor = dbh.getContact().getAllNotSyncedWithPhone();
        try {
            if (cursor.moveToFirst()) {
                AmoContact amoContact = getAmoContact(dbh, cursor);
                new AmoSystemContact(ctx, amoContact).setSystemAccountVisible();
            }
        } catch (RemoteException e) {
            // visibility is best effort; failures are ignored
        } finally {
            cursor.close();
        }
    }

    /**
     * values[0] is the current progress and values[1] the maximum. Both must be present.
     */
    private static void publishProgress(final Context context, Integer... values) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent has no component or action. FLAG_UPDATE_CURRENT makes repeated calls reuse
        // the same PendingIntent rather than create new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.system_contact_sync_title))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setAutoCancel(true).setContentIntent(pendingIntent);
        // Indeterminate whenever the maximum is below the progress. For example, (101, 230) shows
        // 101 of 230, while (1, 0) and (2, 1) show an indeterminate bar.
        builder.setProgress(values[1], values[0], values[1] < values[0]);
        NotificationManager notifyManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed notification id means each call replaces the previous progress notification
        // instead of stacking a new one.
        notifyManager.notify(46984, builder.build());
    }

    /**
     * Adds nothing when there is no photo. The bitmap is stored as full-quality JPEG bytes and
     * flagged super primary.
     */
    private void addPhotoOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        if (contact.photo != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                contact.photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
                // count is the raw contact op's index on the insert path. On the update path the
                // sentinel switches to the existing raw contact's _id, passed as a string.
                if (count != DONT_USE_BACK_REFERENCES) {
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count);
                } else {
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact._id));
                }
                ops.add(builder.build());
            } catch (Exception e) {
                if (Log.Enabled()) {
                    Log.W(e);
                }
            }
        }
    }

    /**
     * Always back-referenced, so it is only usable from add(). The update path rewrites this row
     * through addUpdateCustomTypeOperation instead.
     */
    private void addCustomTypeOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count)
                .withValue(ContactsContract.Data.MIMETYPE, CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.Data.DATA1, mContext.getString(R.string.label))
                .withValue(ContactsContract.Data.DATA2, mContext.getString(R.string.view_profile))
                .withValue(ContactsContract.Data.DATA3, contact.sync_id2)
                .build());
    }

    /**
     * Added unconditionally, whatever contact.web holds, with the work type.
     */
    private void addWebOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Website.URL, contact.web)
                .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
                .build());
    }

    /**
     * Shared by add() and the update path. On update it uses the raw contact _id as an int, while
     * the photo, phone, email, IM and American address methods pass it as a string.
     */
    private void addShortAddressOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, contact.address);
        if (count != DONT_USE_BACK_REFERENCES) {
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count);
        } else {
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, contact._id);
        }
        ops.add(builder.build());
    }

    private void addOrganizationOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company_name)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.position)
                .build());
    }

    private void addAmericanAddressOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        if (contact.mAmericanAddressFieldValue != null) {
            SparseArray<String> americanAddressFieldValue = contact.mAmericanAddressFieldValue;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            String line2 = "";
            if (americanAddressFieldValue.get(1) != null) {
                String value = americanAddressFieldValue.get(1);
                if (americanAddressFieldValue.get(2) != null) {
                    line2 = americanAddressFieldValue.get(2);
                }
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, value + ", " + line2);
            }
            String city = americanAddressFieldValue.get(3);
            if (city != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
            }
            String state = americanAddressFieldValue.get(4);
            if (state != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state);
            }
            String zip = americanAddressFieldValue.get(5);
            if (zip != null) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, zip);
            }
            String countryValue = americanAddressFieldValue.get(6);
            // The stored country value is converted to a display name through AmoCustomFieldValue
            // before being written.
            if (countryValue != null) {
                AmoCustomFieldValue amoCustomFieldValue = new AmoCustomFieldValue(mContext);
                String countryName = amoCustomFieldValue.getCountryNameFromValue(countryValue, amoCustomFieldValue.getJsonFileId());
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, countryName);
            }

            if (count != DONT_USE_BACK_REFERENCES) {
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count);
            } else {
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact._id));
            }
            ops.add(builder.build());
        }
    }

    private void addImsOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        // mImList must be non-null. An empty list adds no rows, which on the update path leaves
        // the raw contact with no IM rows after the delete.
        if (contact.mImList.size() > 0) {
            // One data row per map, built from the ADDRESS, TYPE and optional LABEL entries. Each
            // row is linked to the same raw contact.
            for (Map<String, Object> IM : contact.mImList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA, IM.get("ADDRESS"))
                        .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, IM.get("TYPE"));
                if (IM.get("LABEL") != null) {
                    builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, IM.get("LABEL"));
                }
                if (count != DONT_USE_BACK_REFERENCES) {
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count);
                } else {
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact._id));
                }
                ops.add(builder.build());
            }
        }
    }

    private void addPhoneNumbersOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        // mPhoneList must be non-null. Each map supplies NUMBER and TYPE, and LABEL is written
        // only when present.
        if (contact.mPhoneList.size() > 0) {
            for (Map phone : contact.mPhoneList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.get("NUMBER"))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.get("TYPE"));
                if (phone.get("LABEL") != null) {
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone.get("LABEL"));
                }
                if (count != DONT_USE_BACK_REFERENCES) {
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count);
                } else {
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact._id));
                }
                ops.add(builder.build());
            }
        }
    }

    private void addEmailsOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        // mEmailList must be non-null. Phone.TYPE names the same data2 column as Email.TYPE, so
        // the value lands in the email's type column.
        if (contact.mEmailList.size() > 0) {
            for (Map email : contact.mEmailList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.get("ADDRESS"))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, email.get("TYPE"));
                if (email.get("LABEL") != null) {
                    builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.get("LABEL"));
                }
                if (count != DONT_USE_BACK_REFERENCES) {
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count);
                } else {
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contact._id));
                }
                ops.add(builder.build());
            }
        }
    }

    /**
     * Always back-referenced, so it is used only when inserting a new raw contact. Updates go
     * through addUpdateNameOperation.
     */
    private void addNameOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, count)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.name1)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.name2)
                .build());
    }

    private void addBirthDayOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact, int count) {
        // Keeps only the text before the first whitespace run, so "A B" becomes "A". birthDay must
        // be non-null. A value with leading whitespace yields an empty first token.
        String birthday = contact.birthDay.split("\\s+")[0];
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, count)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthday)
                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                .build());
    }

    /**
     * The raw contact is owned by the app's account. SYNC1 and SYNC2 carry the CRM ids, and SYNC2
     * is later read back to mark the contact synced.
     */
    private void addRawContactOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, contact.mAccount.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, contact.mAccount.name)
                .withValue(ContactsContract.RawContacts.SYNC1, contact.sync_id1)
                .withValue(ContactsContract.RawContacts.SYNC2, contact.sync_id2)
                .build());
    }

    private void addUpdateAddressesOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        // The delete must come before both inserts in the batch. In reverse order the new postal
        // rows would be removed by it.
        addDeleteAddressesOperation(ops, contact);
        addShortAddressOperation(ops, contact, DONT_USE_BACK_REFERENCES);
        addAmericanAddressOperation(ops, contact, DONT_USE_BACK_REFERENCES);
    }

    private void addUpdateBirthDayOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        // Updates existing event rows of the raw contact. If none exists the update matches
        // nothing and no birthday is added.
        String birthday = contact.birthDay.split("\\s+")[0];
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?", new String[]{"" + contact._id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE})
                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthday)
                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                .build());
    }

    private void addUpdatePhotoOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        // Deleting first clears the old photo even when the contact now has none, because the
        // insert is skipped for a null photo.
        addDeletePhotoOperation(ops, contact);
        addPhotoOperation(ops, contact, DONT_USE_BACK_REFERENCES);
    }

    private void addUpdateImsOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        addDeleteImsOperation(ops, contact);
        addImsOperation(ops, contact, DONT_USE_BACK_REFERENCES);
    }

    /**
     * Removes every IM row of the raw contact so the following inserts become the complete set.
     */
    private void addDeleteImsOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contact._id), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE});
        ops.add(builder.build());
    }

    /**
     * Removes every email row of the raw contact ahead of the re-insert in
     * addUpdateEmailsOperation.
     */
    private void addDeleteEmailOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contact._id), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE});
        ops.add(builder.build());
    }

    /**
     * Removes every phone row of the raw contact ahead of the re-insert in
     * addUpdatePhoneNumbersOperation.
     */
    private void addDeletePhoneOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contact._id), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        ops.add(builder.build());
    }

    /**
     * Removes all postal rows, both the formatted and the structured address, since both are
     * re-inserted.
     */
    private void addDeleteAddressesOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contact._id), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE});
        ops.add(builder.build());
    }

    private void addUpdatePhoneNumbersOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        // The delete is queued first so the re-inserted numbers survive the batch.
        addDeletePhoneOperation(ops, contact);
        addPhoneNumbersOperation(ops, contact, DONT_USE_BACK_REFERENCES);
    }

    private void addUpdateEmailsOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        addDeleteEmailOperation(ops, contact);
        addEmailsOperation(ops, contact, DONT_USE_BACK_REFERENCES);
    }

    /**
     * Website.RAW_CONTACT_ID is the shared raw_contact_id column. The returned value is
     * ArrayList.add's result, which is always true and ignored by update().
     */
    private boolean addUpdateCustomTypeOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        return ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contact._id), CONTENT_ITEM_TYPE})
                .withValue(ContactsContract.Data.MIMETYPE, CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.Data.DATA1, mContext.getString(R.string.label))
                .withValue(ContactsContract.Data.DATA2, mContext.getString(R.string.view_profile))
                .withValue(ContactsContract.Data.DATA3, contact.sync_id2)
                .build());
    }

    /**
     * Updates only the URL of existing website rows. If the contact has none, no website row is
     * created here.
     */
    private boolean addUpdateWebOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        return ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contact._id), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Website.URL, contact.web)
                .build());
    }

    /**
     * Rewrites company and title of the existing organization row. A contact without one gets
     * nothing from this update.
     */
    private boolean addUpdateOrganizationOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        return ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(contact._id), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE})
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company_name)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.position)
                .build());
    }

    /**
     * Matches by raw contact id and photo MIME type, so all photo rows of that raw contact go.
     */
    private void addDeletePhotoOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?", new String[]{Integer.toString(contact._id), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                .build());
    }

    private void addUpdateNameOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        // Rewrites given and family names on the existing structured-name row of the raw contact.
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?", new String[]{"" + contact._id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.name1)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.name2)
                .build());
    }

    private void addUpdateRawContactOperation(ArrayList<ContentProviderOperation> ops, AmoSystemContact contact) {
        // StructuredPostal._ID is simply the _id column, here matched against the raw contact's
        // own id. Only the sync columns are rewritten.
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.StructuredPostal._ID + " = ? ", new String[]{"" + contact._id})
                .withValue(ContactsContract.RawContacts.SYNC1, contact.sync_id1)
                .withValue(ContactsContract.RawContacts.SYNC2, contact.sync_id2)
                .build());
    }

    /**
     * Unknown codes fall back to 0. A null code also gives 0, since HashMap.get(null) returns null
     * here.
     */
    public static int convertToSystemContactProtocolType(String enum_value) {
        Integer imProtocol = mImProtocolTypesMap.get(enum_value);
        return imProtocol != null ? imProtocol : 0;
    }

    /**
     * Unknown or null codes give 0, the same value as TYPE_CUSTOM, so they match WORKDD's mapping.
     */
    public static int convertToSystemContactPhoneType(String enum_value) {
        Integer phoneType = mPhoneTypesMap.get(enum_value);
        return phoneType != null ? phoneType : 0;
    }

    /**
     * Switching on a null string throws a NullPointerException. Any unknown code returns 0, the
     * value of TYPE_CUSTOM.
     */
    public static int convertToSystemContactEmailType(String enum_value) {
        int type = 0;
        switch (enum_value) {
            case "WORK":
                type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                break;
            case "PRIV":
                type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                break;
            // Falling through into default is harmless because default only breaks, so OTHER keeps
            // TYPE_OTHER.
            case "OTHER":
                type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
            default:
                break;
        }
        return type;
    }
}
