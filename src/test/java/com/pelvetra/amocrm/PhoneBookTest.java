/*
 * Checks that contacts synced from the stub CRM server are exported to the device's contacts
 * provider, which DeviceProvider.register() installs before sign-in. Each test signs in and syncs
 * through TestSupport, runs the export action and then reads raw contacts and data rows back
 * through the content resolver. The three tests cover the fields written, that the photo file is
 * released, and the Settings switch and name format. The rawContacts and data helpers give plain
 * numbers and strings to compare. Alice is picked out by the ALICE selection on her server id.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;

import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.stubserver.CrmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
    /**
     * One selection fragment serves both the account query in the first test and the subquery in
     * data(), so every name, phone and email check reads only Alice's rows.
     */
    private static final String ALICE = RawContacts.SYNC1 + "='1'"; // her server id

    /**
     * After a sync the stored contacts go to the device's contacts under the app's account (named
     * after the subdomain), with name, company, phones and emails and their types; a contact that
     * cannot be written (no name) does not hold back the others.
     */
    @Test
    public void storedContactsGoToThePhoneBook() throws Exception {
        // Adds a nameless contact next to Alice on the server, so the export meets a contact it
        // cannot write.
        TestSupport.server().put("acme", "contacts", new JSONObject().put("name", "").put("type", "contact"));
        DeviceProvider.register();
        TestSupport.signInAndSync();
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_INSERT_CONTACTS_TO_PHONE_BOOK));

        // Exactly one raw contact matches Alice's server id under the app's account type with the
        // subdomain as account name.
        assertEquals(1, rawContacts(RawContacts.ACCOUNT_TYPE + "='com.pelvetra.amocrm' AND "
                + RawContacts.ACCOUNT_NAME + "='acme' AND " + ALICE));
        // With no selection this counts raw contacts of every account, so 1 means the nameless
        // contact was skipped and Alice alone was written.
        assertEquals(1, rawContacts(null));
        assertEquals("Alice|Brown", data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME,
                StructuredName.FAMILY_NAME));
        assertEquals("Acme Corp", data(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
        // Phone number and type come back joined by data() as "number|type", so this checks the
        // work type as well as the number.
        assertEquals("+1 555 0100|" + Phone.TYPE_WORK, data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE));
        assertEquals("alice@acme.test|" + Email.TYPE_WORK, data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE));
        // marked as written, so the next export passes her over
        assertEquals(2, DbHelper.getInstance().getContact().get(1L).synced);
    }

    /** The photo of a contact is read for the export, and its file is closed after. */
    @Test
    public void aContactsPhotoFileIsClosedAfterTheExport() throws Exception {
        DeviceProvider.register();
        TestSupport.server();
        TestSupport.signInAndSync();
        AmoContact alice = DbHelper.getInstance().getContact().get(1L);
        // The photo file sits at the path the contact itself reports, and a small JPEG is written
        // there so the export has a real image to open.
        File photo = new File(alice.getPhotoUri(RuntimeEnvironment.getApplication()).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        alice.setPhoto(photo.getName());
        DbHelper.getInstance().getContact().save(alice);
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_INSERT_CONTACTS_TO_PHONE_BOOK));
        // On Linux each entry in /proc/self/fd is a link to a file the process holds open, and
        // getCanonicalPath resolves it. If any resolves to the photo, the export kept it open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("left open", photo.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    /**
     * With the phone-book row of Settings off, the account's device contacts are removed and no
     * more are written, after a sync or a contact's save; on again, they are written anew, in the
     * name format chosen.
     */
    @Test
    public void settingsRowAndNameFormat() throws Exception {
        CrmServer server = TestSupport.server();
        DeviceProvider.register();
        TestSupport.signInAndSync();
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_INSERT_CONTACTS_TO_PHONE_BOOK));
        assertEquals("Alice|Brown", data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME,
                StructuredName.FAMILY_NAME));

        Activity settings = Start.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        View nameFormat = settings.findViewById(R.id.sys_contacts_settings_name_format);
        // Turning the phone-book row off also hides the name-format row, which is checked next.
        SettingsTest.click(settings, R.string.settings_sync_contacts);
        assertEquals(View.GONE, nameFormat.getVisibility());
        // Polls every 50 ms until no raw contacts are left or 5 seconds pass. The assertion after
        // it then fails if any are still there.
        for (long end = System.currentTimeMillis() + 5000; rawContacts(null) > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(0, rawContacts(null));
        // With the row off, a new server contact, a sync, an export and a contact-saved event must
        // all leave the provider empty. Only the count at the end is checked, not the export's
        // return value.
        server.put("acme", "contacts", new JSONObject().put("name", "Bob Green").put("type", "contact"));
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        TestSupport.runStartedService(AmoService.ACTION_INSERT_CONTACTS_TO_PHONE_BOOK);
        TestamocrmApp.handle(new Intent(AmoService.ACTION_AFTER_CONTACT_SAVED)
                .putExtra("_id", DbHelper.getInstance().getContact().get(1L)._id));
        assertEquals(0, rawContacts(null));

        SettingsTest.click(settings, R.string.settings_sync_contacts);
        assertEquals(View.VISIBLE, nameFormat.getVisibility());
        // Picked through the spinner, as a user would pick it.
        SettingsTest.choose(settings, R.id.sys_contacts_settings_name_format, 1); // last name first
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_SYNC_ALL));
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_INSERT_CONTACTS_TO_PHONE_BOOK));
        // Two rows: Alice and the Bob added while the row was off, written now that it is on
        // again.
        assertEquals(2, rawContacts(null));
        // With last name first, the given-name column holds "Brown" and the family-name column
        // "Alice".
        assertEquals("Brown|Alice", data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME,
                StructuredName.FAMILY_NAME));
    }

    /**
     * Counts raw contacts matching the selection. A null selection counts them all, whatever the
     * account.
     */
    private static int rawContacts(String selection) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RawContacts.CONTENT_URI, null,
                selection, null, null)) {
            return c.getCount();
        }
    }

    /** The columns of Alice's device data rows of this kind, joined with "|" (rows with ";"). */
    private static String data(String mimeType, String... columns) {
        StringBuilder sb = new StringBuilder();
        // The columns are passed as the projection, so getString(i) reads them in the order the
        // caller gave them.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI, columns,
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + " IN (SELECT _id FROM raw_contacts WHERE " + ALICE + ")",
                new String[]{mimeType}, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    // The first column of a row is preceded by ";" unless the row is the first,
                    // and every later column by "|". Two phone rows give "+1 555 0100|3;+1 555
                    // 0101|1".
                    sb.append(i == 0 ? (c.isFirst() ? "" : ";") : "|").append(c.getString(i));
                }
            }
        }
        return sb.toString();
    }
}
