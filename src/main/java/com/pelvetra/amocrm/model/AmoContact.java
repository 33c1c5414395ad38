/*
 * Models one amoCRM contact or company, the two told apart by the int type, with annotated fields
 * that the sync layer maps to database columns and JSON keys. populate(JSONObject) fills those
 * fields, then derives the upper-cased search name, the type, the local company id, custom field
 * values, tags and linked lead ids. Custom fields, tags, leads and the company are loaded lazily
 * from DbHelper on first access and cached, so a null list means "not loaded" and a non-null one
 * counts as modified. createAndSaveContact builds and saves a contact, and optionally its company,
 * from vCard text. The static getPhoto reads a stored photo file and decodes it into a Bitmap.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.ImageHelper;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AmoModel.Sync.Annotation
public class AmoContact extends AmoSyncModel implements AmoModel.wTags, AmoModel.wCustomFields {
    /**
     * Values of type; populate(JSONObject) maps the JSON string "company" to TYPE_COMPANY and
     * every other string to TYPE_CONTACT.
     */
    public static final int TYPE_COMPANY = 3;
    public static final int TYPE_CONTACT = 1;

    /**
     * Subdirectory passed to getStoragePath; photo file names from photo and getPhotoUri are
     * resolved inside it.
     */
    public static final String PHOTO_PATH = "/contact_photo";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amocrm.contacts";

    /**
     * Sizes meant for the size argument of getPhoto; any value above 0 triggers a rounded resize.
     */
    public static final int PHOTO_SMALL = 50;
    public static final int PHOTO_NORMAL = 65;

    final String TAG = AmoContact.class.getName();

    @AmoModel.Sync.Property(dbName = "name", jsonName = "name")
    public String name = "";
    @AmoModel.Sync.Property(dbName = "sname")
    protected String sname;
    @AmoModel.Sync.Property(dbName = "photo")
    public String photo;
    @AmoModel.Sync.Property(jsonName = "type")
    public String json_type;
    @AmoModel.Sync.Property(dbName = "type")
    public int type = TYPE_CONTACT;
    @AmoModel.Sync.Property(dbName = "_company_id")
    public int _company_id;
    @AmoModel.Sync.Property(jsonName = "linked_company_id")
    public long company_id;
    @AmoModel.Sync.Property(dbName = "date_create", jsonName = "date_create")
    public int date_create;
    @AmoModel.Sync.Property(dbName = "responsible_user_id", jsonName = "responsible_user_id")
    public int responsible_user_id;
    @AmoModel.Sync.Property(dbName = "created_user_id", jsonName = "created_user_id")
    public int created_user_id;
    @AmoModel.Sync.Property(dbName = "group_id", jsonName = "group_id")
    public int group_id;

    /**
     * For these three lists, null means "not loaded yet": the getters fetch from DbHelper on first
     * call and keep the result.
     */
    private ArrayList<AmoCustomFieldValue> customFieldValues;
    private ArrayList<AmoTag> tags;
    private ArrayList<AmoLead> leads;

    /**
     * Server ids of linked leads, set only from JSON; when present, getLeads looks leads up by
     * these ids.
     */
    private ArrayList<Integer> linked_leads_id;
    /**
     * Cached company; getCompany fills it with a database row or an empty placeholder.
     */
    private AmoContact company;


    public AmoContact(Context ctx) {
        super(ctx);
    }

    /**
     * Keeps sname in step; a null name throws at toUpperCase.
     */
    public void setName(String name) {
        this.name = name;
        this.sname = name.toUpperCase();
    }

    public String getName() {
        return name;
    }

    public String getSName() {
        // When sname is missing or empty, it is rebuilt from name through setName, which also
        // rewrites name with its own value.
        if (this.sname == null || this.sname.length() == 0)
            setName(this.name);
        return this.sname;
    }

    public void setPhoto(String value) {
        photo = value;
    }

    public Bitmap getPhoto(Context ctx, int size) {
        return getPhoto(photo, ctx, size);
    }

    /**
     * Returns null when photo is null or empty or the file cannot be opened; otherwise it decodes
     * the file under PHOTO_PATH and, for size > 0, resizes it with ImageHelper using the radius
     * argument 5f.
     */
    public static Bitmap getPhoto(String photo, Context ctx, int size) {
        if (photo != null && photo.length() > 0) {
            InputStream is = null;
            try {
                // The file name is joined to the storage directory with a leading separator, e.g.
                // photo "a.jpg" becomes <storage>/contact_photo/a.jpg.
                Uri path = Uri.fromFile(new File(SharedPreferencesHelper.getInstance(ctx).getStoragePath(PHOTO_PATH), File.separator + photo));
                is = ctx.getContentResolver().openInputStream(path);
            } catch (FileNotFoundException e) {
                if (Log.Enabled())
                    Log.W(photo, e);
            }
            if (is != null) {
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError it asks for a garbage collection and decodes again; an
                    // error on the second attempt is not caught here.
                    System.gc();
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    // The stream is closed in finally whether or not decoding succeeded; a failure
                    // to close is only logged.
                    try {
                        is.close();
                    } catch (IOException e) {
                        if (Log.Enabled())
                            Log.W(photo, e);
                    }
                }
                // With size 0 or less, the bitmap keeps its decoded dimensions.
                if (size > 0) {
                    bitmap = ImageHelper.resizeImageRounded(ctx, bitmap, size, 5f);
                }
                return bitmap;
            }
        }
        return null;
    }

    public Uri getPhotoUri(Context ctx) {
        return getPhotoUri(ctx, null);
    }

    public Uri getPhotoUri(Context ctx, String postfix) {
        // The postfix replaces the id in the name, e.g. _id 42 with no postfix gives photo_42.jpg,
        // and postfix "tmp" gives photo_tmp.jpg.
        String fName = "photo_" + (postfix == null ? String.valueOf(_id) : postfix) + ".jpg";
        return Uri.fromFile(new File(SharedPreferencesHelper.getInstance(ctx).getStoragePath(AmoContact.PHOTO_PATH), File.separator + fName));
    }

    /**
     * Chooses the source once and caches it: companies load leads by their own _id, contacts
     * without JSON lead ids load by contact, and contacts with them load by those server ids.
     */
    public ArrayList<AmoLead> getLeads() {
        if (leads == null) {
            DbHelper mDbHelper = DbHelper.getInstance();
            if (type == TYPE_COMPANY) {
                leads = mDbHelper.getLead().getAllByCompany(AmoAccount.getInstance(mContext), _id);
            } else if (getJsonLeads() == null) {
                leads = mDbHelper.getLead().getAllByContact(this);
            } else {
                leads = mDbHelper.getLead().getAllByExternalIds(getJsonLeads(), AmoAccount.getInstance(mContext));
            }
        }
        return leads;
    }

    /**
     * Copies the non-null entries into a new list, so later changes to the caller's list are not
     * seen; passing null makes the next getLeads reload.
     */
    public void setLeads(ArrayList<AmoLead> leads) {
        if (leads == null)
            this.leads = null;
        else {
            this.leads = new ArrayList<>();
            for (AmoLead lead : leads) {
                if (lead != null) {
                    this.leads.add(lead);
                }
            }
        }
    }

    @Override
    public void populate(JSONObject json) throws JSONException {
        super.populate(json);
        // Recomputed here because super.populate has just overwritten name.
        this.sname = name.toUpperCase();
        // All the derived data below is parsed only when the JSON carried a type, so a JSON object
        // without one leaves type, company link, fields, tags and leads as they were.
        if (json_type != null) {
            switch (json_type) {
                case "contact":
                    type = TYPE_CONTACT;
                    break;
                case "company":
                    type = TYPE_COMPANY;
                    break;
                default:
                    type = TYPE_CONTACT;
                    break;
            }

            // Only contacts with a positive server company id get a local company id.
            if(type == TYPE_CONTACT && company_id > 0)
                _company_id = DbHelper.getInstance().getContact().getInnerId(company_id);

            // A fresh list replaces any cached values; each parsed value is tied to this contact's
            // _id.
            if (!json.isNull("custom_fields")) {
                JSONArray fields = json.getJSONArray("custom_fields");
                this.customFieldValues = new ArrayList<>();
                AmoCustomField.populateCustomFields(mContext, type, _id, fields, customFieldValues);
            }
            // Tags are appended to an existing list, and any exception while parsing them is
            // caught and ignored, so linked lead ids are still read.
            try {
                if (!json.isNull("tags")) {
                    JSONArray tags = json.getJSONArray("tags");
                    if (this.tags == null)
                        this.tags = new ArrayList<>();
                    AmoTag.populateTags(mContext, tags, type, this.tags);
                }
            } catch (Exception e) {
            }
            if (!json.isNull("linked_leads_id")) {
                JSONArray ll_id = json.getJSONArray("linked_leads_id");
                linked_leads_id = new ArrayList<>();
                for (int i = 0; i < ll_id.length(); i++)
                    linked_leads_id.add(ll_id.getInt(i));
            }
        }
    }

    @Override
    public void populate(AmoModel obj) {
        super.populate(obj);
        AmoContact that = (AmoContact) obj;
        this.customFieldValues = that.customFieldValues;
        this.tags = that.tags;
    }

    @Override
    public void populate(Cursor c) {
        super.populate(c);
    }

    @Override
    public String toString() {
        // Goes through getCustomFields, so printing a contact whose fields are not loaded queries
        // the database.
        String result = " Fields: ";
        for (AmoCustomFieldValue val : getCustomFields())
            result += val.toString() + " ";
        return super.toString() + result;
    }

    /**
     * Joins the upper-cased name, the company's upper-cased name, each custom field's search
     * string and each lead name with spaces; without a company the placeholder adds an empty name,
     * and company, fields and leads may all be loaded from the database here.
     */
    public String toSearchString() {
        String result = (getSName() + " " + getCompany().getSName() + " ");
        for (AmoCustomFieldValue val : getCustomFields()) {
            result += val.toSearchString() + " ";
        }
        for (AmoLead lead : getLeads()) {
            result += lead.name + " ";
        }
        return result;
    }

    @Override
    public ArrayList<AmoCustomFieldValue> getCustomFields() {
        if (customFieldValues == null) {
            DbHelper mDbHelper = DbHelper.getInstance();
            customFieldValues = mDbHelper.getCustomField().getByElement(this);
        }
        return customFieldValues;
    }

    @Override
    public void setCustomFields(ArrayList<AmoCustomFieldValue> fieldVals) {
        this.customFieldValues = fieldVals;
    }

    /**
     * Non-null counts as modified because the list is only set by loading, JSON parsing or
     * setCustomFields; resetCustomFields drops it so the next get reloads from the database.
     */
    public boolean isCustomFieldsModified() {
        return customFieldValues != null;
    }

    public void resetCustomFields() {
        customFieldValues = null;
    }

    @Override
    public ArrayList<AmoTag> getTags() {
        if (tags == null) {
            DbHelper mDbHelper = DbHelper.getInstance();
            tags = mDbHelper.getContact().getTags(this);
        }
        return tags;
    }

    @Override
    public void setTags(ArrayList<AmoTag> tags) {
        this.tags = tags;
    }

    public boolean tagsHasChanged() {
        // Same rule as isCustomFieldsModified: any non-null tag list is treated as changed.
        return tags != null;
    }

    /**
     * Returns a new list each call, filtered from the custom fields by code PHONE; values with a
     * null code are skipped.
     */
    public ArrayList<AmoCustomFieldValue> getPhones() {
        ArrayList<AmoCustomFieldValue> phones = new ArrayList<>();
        for (AmoCustomFieldValue val : getCustomFields()) {
            if (val.code != null && val.code.equals(AmoCustomField.CODE_PHONE))
                phones.add(val);
        }
        return phones;
    }

    /**
     * Companies cannot have a company, so the call is ignored for them; passing null clears the
     * cached object but keeps the old _company_id.
     */
    public void setCompany(AmoContact company) {
        if (this.type == TYPE_CONTACT) {
            this.company = company;
            if (company != null) {
                this._company_id = company._id;
            }
        }
    }

    /**
     * Never returns null: cache first, then a database lookup by _company_id for contacts, else an
     * empty placeholder contact that is cached too.
     */
    public AmoContact getCompany() {
        if (this.company != null) {
            return this.company;
        }
        if (this.type == TYPE_CONTACT && this._company_id > 0) {
            this.company = DbHelper.getInstance().getContact().get(this._company_id);
        }
        if (this.company == null) {
            this.company = new AmoContact(mContext);
        }
        return this.company;
    }

    public ArrayList<Integer> getJsonLeads() {
        return linked_leads_id;
    }

    /**
     * Steps run in this order so the company is saved and linked through setCompany, which sets
     * _company_id, before this contact is saved; name is assigned directly, so sname stays unset
     * until getSName or setName rebuilds it.
     */
    public void createAndSaveContact(String stringVCard) throws Exception {
        ArrayList<AmoCustomFieldValue> fieldValues = new ArrayList<>();


        // Only the first card in the text is used.
        VCard vcard = Ezvcard.parse(stringVCard).first();

        name = vcard.getFormattedName().getValue();

        processTelephones(fieldValues, vcard);

        processEmails(fieldValues, vcard);

        // The company is created only when the account allows adding companies.
        if (AmoAccount.getInstance().canAddContact(TYPE_COMPANY)) {
            createAndSaveContactCompany(vcard);
        }

        processUris(fieldValues, vcard);

        processTitle(fieldValues, vcard);

        setCustomFields(fieldValues);

        DbHelper.getInstance().getContact().save(this);
    }

    /**
     * Takes only the first non-empty title and adds one value for each text-type contact field
     * whose code is POSITION.
     */
    private void processTitle(ArrayList<AmoCustomFieldValue> fieldValues, VCard vcard) {
        List<Title> titles = vcard.getTitles();
        if (titles != null && titles.size() > 0) {
            String title = titles.get(0).getValue();
            if (title.length() > 0) {
                for (AmoCustomField amoCustomField : AmoAccount.getInstance().getCustomFields(TYPE_CONTACT)) {
                    if (amoCustomField.type == AmoCustomField.TYPE_TEXT && "POSITION".equals(amoCustomField.code)) {
                        AmoCustomFieldValue value = new AmoCustomFieldValue(amoCustomField);
                        value.code = AmoCustomField.CODE_POSITION;
                        value.value = title;

                        fieldValues.add(value);
                    }
                }
            }
        }
    }

    /**
     * Uses the first organization and its first value as the company name; the new company is
     * created by the current user, made its responsible user, stamped with the current time and
     * given the card's address.
     */
    private void createAndSaveContactCompany(VCard vcard) throws Exception {
        List<Organization> organizations = vcard.getOrganizations();
        if (organizations.size() > 0) {
            Organization organization = organizations.get(0);
            String companyName = organization.getValues().get(0);

            AmoContact contactCompany = new AmoContact(getContext());
            contactCompany.type = TYPE_COMPANY;
            contactCompany._id = 0;
            contactCompany.name = companyName;

            AmoAccount account = AmoAccount.getInstance();
            contactCompany.created_user_id = account.getCurrentUser().id;
            contactCompany.responsible_user_id = account.getCurrentUser().id;
            contactCompany.date_create = AmoAccount.getTimeStamp();

            contactCompany.setCustomFields(getCompanyAddresses(vcard));

            DbHelper.getInstance().getContact().save(contactCompany);
            setCompany(contactCompany);
        }
    }

    /**
     * Stores only the first URL, in the URL-type contact field that getAvailableField returns; the
     * URL is dropped when no such field exists.
     */
    private void processUris(ArrayList<AmoCustomFieldValue> fieldValues, VCard vcard) {
        List<Url> urls = vcard.getUrls();
        if (urls.size() > 0) {
            AmoCustomField addressField = AmoAccount.getInstance().getAvailableField(AmoContact.TYPE_CONTACT, null, AmoCustomField.TYPE_URL);
            if (addressField != null) {
                AmoCustomFieldValue addressValue = new AmoCustomFieldValue(addressField);
                addressValue.value = urls.get(0).getValue();
                fieldValues.add(addressValue);
            }
        }
    }

    /**
     * Looks for a company field with code ADDRESS; the loop does not stop early, so the last match
     * wins, and its value is the first address's label.
     */
    private ArrayList<AmoCustomFieldValue> getCompanyAddresses(VCard vcard) {
        ArrayList<AmoCustomFieldValue> fieldValues = new ArrayList<>();

        List<Address> addresses = vcard.getAddresses();
        AmoCustomField addressField = null;
        if (addresses.size() > 0) {
            ArrayList<AmoCustomField> customFields = AmoAccount.getInstance().getCustomFields(AmoContact.TYPE_COMPANY);
            for (AmoCustomField customField : customFields) {
                if ("ADDRESS".equals(customField.code)) {
                    addressField = customField;
                }
            }
            if (addressField != null) {
                AmoCustomFieldValue addressValue = new AmoCustomFieldValue(addressField);
                addressValue.value = addresses.get(0).getLabel();
                fieldValues.add(addressValue);
            }
        }
        return fieldValues;
    }

    /**
     * Each telephone on the card becomes its own value; AmoCustomFieldValue's constructor decides
     * which field it maps to.
     */
    private void processTelephones(ArrayList<AmoCustomFieldValue> fieldValues, VCard vcard) {
        List<Telephone> telephoneNumbers = vcard.getTelephoneNumbers();
        for (Telephone telephoneNumber :
                telephoneNumbers) {
            AmoCustomFieldValue fieldValue = new AmoCustomFieldValue(mContext, telephoneNumber);
            fieldValues.add(fieldValue);
        }
    }

    /**
     * Like processTelephones, one value per email on the card.
     */
    private void processEmails(ArrayList<AmoCustomFieldValue> fieldValues, VCard vcard) {
        List<Email> emails = vcard.getEmails();
        for (Email email :
                emails) {
            AmoCustomFieldValue fieldValue = new AmoCustomFieldValue(mContext, email);
            fieldValues.add(fieldValue);
        }
    }
}
