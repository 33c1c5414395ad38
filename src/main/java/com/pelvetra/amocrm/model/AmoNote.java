/*
 * Holds one note record, mapped to database columns and JSON keys through @Property. Its text
 * field holds either plain text, an attachment file name, or a JSON payload for SMS, call and
 * attachment notes. The paired get/set helpers decode and encode that payload, and
 * getAttachmentFile turns it into a File. populate converts the server's element_id into the local
 * row id of the parent contact, company, lead or task through DbHelper.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@AmoModel.Sync.Annotation
public class AmoNote extends AmoModel implements AmoModel.Sync {

    /**
     * Attachment folders under the app storage path. Lead notes use the second folder and all
     * others the first, and the parent's local _element_id is added as a subfolder.
     */
    public static final String ATTACHMENT_PATH = "/note_attachment";
    public static final String ATTACHMENT_LEAD_PATH = "/note_lead_attachment";

    /**
     * Keys inside the JSON kept in text for SMS and call notes. JSON_FROM is read by getCall but
     * setCall never writes it.
     */
    public static final String JSON_UNIQ = "UNIQ";
    public static final String JSON_TEXT = "TEXT";
    public static final String JSON_SRC = "SRC";
    public static final String JSON_PHONE = "PHONE";
    public static final String JSON_LINK = "LINK";
    public static final String JSON_DURA = "DURATION";
    public static final String JSON_FROM = "from";

    public final String TAG = AmoNote.class.getName();


    public static final Integer[] TYPE_SKIP = {0, 1, 2, 6, 8, 9, 12};

    /*
    TYPE_DEAL_CREATED = 1 		- Cоздана сделка
    TYPE_CONTACT_CREATED = 2 	- Создан контакт
    TYPE_DEAL_STATUS_CHANGED = 3 - Статус изменен
    TYPE_COMMON = 4        - Обычное примечание
    TYPE_ATTACHMENT = 5    - Прикрепление файла
    TYPE_CALL = 6        - Завершен звонок
    TYPE_MAIL_MESSAGE = 7    - Событие почты
    TYPE_CALL_IN = 10     	- Завершен входящий звонок
    TYPE_CALL_OUT = 11    	- Завершен исходящий звонок
    TYPE_COMPANY_CREATE = 12     - компания создана
    TYPE_TASK_RESULT = 13         - результат
    */

    public static final int TYPE_DEAL_CREATED = 1;
    public static final int TYPE_CONTACT_CREATED = 2;
    public static final int TYPE_DEAL_STATUS_CHANGED = 3;
    public static final int TYPE_COMMON = 4;
    public static final int TYPE_ATTACHMENT = 5;
    public static final int TYPE_CALL = 6;
    public static final int TYPE_MAIL_MESSAGE = 7;
    public static final int TYPE_CALL_IN = 10;
    public static final int TYPE_CALL_OUT = 11;
    public static final int TYPE_COMPANY_CREATE = 12;
    public static final int TYPE_TASK_RESULT = 13;

    public static final int TYPE_SMS_IN = 102;
    public static final int TYPE_SMS_OUT = 103;

    public static final int TYPE_DROPBOX = 101;


    /**
     * Local database row id, stored only in the database. The server id is the separate id field
     * below.
     */
    @Property(dbName = "_id")
    public int _id;

    /**
     * Local row id of the parent element, set in populate from the server element_id. It has no
     * JSON key.
     */
    @Property(dbName = "_element_id")
    public int _element_id;

    @Property(dbName = "id", jsonName = "id")
    public long id;

    @Property(dbName = "created_user_id", jsonName = "created_user_id")
    public int created_user_id;

    @Property(dbName = "element_type", jsonName = "element_type")
    public int element_type;

    @Property(dbName = "note_type", jsonName = "note_type")
    public int note_type;

    @Property(dbName = "text", jsonName = "text")
    public String text;

    @Property(dbName = "date_create", jsonName = "date_create")
    public int date_create;

    @Property(dbName = "editable", jsonName = "editable")
    public String editable;

    @Property(dbName = "last_modified", jsonName = "last_modified")
    public int last_modified;

    /**
     * Local bookkeeping flags that exist only as database columns.
     */
    @Property(dbName = "synced")
    public int synced;
    @Property(dbName = "deleted")
    public int deleted;

    public AmoNote(Context context) {
        super(context);
    }

    /**
     * Returns null when text cannot be parsed as JSON. getAttachmentFile and getText use that null
     * to tell a JSON payload from plain text.
     */
    public JSONObject getTextAsJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Each key is preset to "", so callers always get these four keys, even when text is not JSON
     * or lacks a field. A parse failure is logged and the defaults are returned. For example,
     * {"PHONE":"123"} gives PHONE=123 and "" for UNIQ, TEXT and SRC.
     */
    public HashMap<String, String> getSms() {

        HashMap<String, String> map = new HashMap<>();
        map.put(JSON_UNIQ, "");
        map.put(JSON_PHONE, "");
        map.put(JSON_TEXT, "");
        map.put(JSON_SRC, "");

        try {
            JSONObject json = new JSONObject(text);
            if (json.has(JSON_UNIQ)){
                map.put(JSON_UNIQ, json.getString(JSON_UNIQ));
            }
            if (json.has(JSON_PHONE)) {
                map.put(JSON_PHONE, json.getString(JSON_PHONE));
            }
            if (json.has(JSON_TEXT)) {
                map.put(JSON_TEXT, json.getString(JSON_TEXT));
            }
            if (json.has(JSON_SRC)) {
                map.put(JSON_SRC, json.getString(JSON_SRC));
            }
        } catch (JSONException e) {
            if (Log.Enabled()) {
                Log.W(e);
            }
        }
        return map;
    }

    /**
     * Inverse of getSms. It replaces the whole text with a JSON object of the four values.
     */
    public void setSms(String uniq, String phone, String smsText, String src) {
        try {
            JSONObject json = new JSONObject();
            json.put(JSON_UNIQ, uniq);
            json.put(JSON_PHONE, phone);
            json.put(JSON_TEXT, smsText);
            json.put(JSON_SRC, src);
            text = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same default-then-override scheme as getSms, with DURATION and the lowercase "from"
     * key added. Parse errors are printed rather than logged.
     */
    public HashMap<String, String> getCall() {
        HashMap<String, String> map = new HashMap<>();
        map.put(JSON_UNIQ, "");
        map.put(JSON_PHONE, "");
        map.put(JSON_DURA, "");
        map.put(JSON_SRC, "");
        map.put(JSON_FROM, "");
        try {
            JSONObject json = new JSONObject(text);
            if (json.has(AmoNote.JSON_UNIQ)) {
                map.put(AmoNote.JSON_UNIQ, json.getString(AmoNote.JSON_UNIQ));
            }
            if (json.has(AmoNote.JSON_PHONE)) {
                map.put(AmoNote.JSON_PHONE, json.getString(AmoNote.JSON_PHONE));
            }
            if (json.has(AmoNote.JSON_DURA)) {
                map.put(AmoNote.JSON_DURA, json.getString(AmoNote.JSON_DURA));
            }
            if (json.has(AmoNote.JSON_SRC)) {
                map.put(AmoNote.JSON_SRC, json.getString(AmoNote.JSON_SRC));
            }
            if (json.has(AmoNote.JSON_FROM)) {
                map.put(JSON_FROM, json.getString(JSON_FROM));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Writes no "from" key, so getCall reads that key back as "".
     */
    public void setCall(String uniq, String phone, String duration, String src) {
        try {
            JSONObject json = new JSONObject();
            json.put(JSON_UNIQ, uniq);
            json.put(JSON_PHONE, phone);
            json.put(JSON_DURA, duration);
            json.put(JSON_SRC, src);
            text = json.toString();
        } catch (JSONException e) {
            if (Log.Enabled()) {
                Log.W("u=" + uniq + " p=" + phone + " d=" + duration + " s=" + src, e);
            }
        }
    }

    /**
     * Only attachment notes resolve to a file. If text is JSON with a URI key, the URI is turned
     * into a filesystem path, using the KitKat helper on API 19 and above. JSON without URI, or a
     * JSON error, yields null. Non-JSON text is treated as a file name inside the attachment
     * folder.
     */
    public File getAttachmentFile() {

        File file = null;

        if (note_type == AmoNote.TYPE_ATTACHMENT) {
            JSONObject json = getTextAsJSON();
            if (json != null) {
                if (json.has("URI")) {
                    try {
                        Uri uri = Uri.parse(json.getString("URI"));
                        String realPath = "";
                        if (Build.VERSION.SDK_INT >= 19) {
                            realPath = Utils.getPathKitKat(getContext(), uri);
                        } else {
                            realPath = Utils.getPath(getContext(), uri);
                        }
                        return new File(realPath);
                    } catch (JSONException e) {
                    }
                }
            } else {
                // текст не JSON - это имя файла
                file = getAttachmentFile(element_type, _element_id, text);
            }
        }

        return file;
    }

    /**
     * Builds the storage path for folder/_element_id, with fileName inside it. For example, a lead
     * with element 42 and "a.pdf" resolves the storage path of "/note_lead_attachment/42" and
     * appends "a.pdf".
     */
    public static File getAttachmentFile(final int element_type, final int _element_id, final String fileName) {
        SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(amocrmApp.getContext());

        String path = ATTACHMENT_PATH;
        if (element_type == AmoLead.TYPE_LEAD) {
            path = ATTACHMENT_LEAD_PATH;
        }

        return new File(pref.getStoragePath(path + File.separator + _element_id), File.separator + fileName);
    }

    /**
     * date_create is in Unix seconds. Multiplying by 1000L keeps the arithmetic in long:
     * 1,500,000,000 × 1000 would overflow an int. The pattern comes from the account settings.
     */
    public String getFormattedDateCreate() {
        Date d = new Date(this.date_create * 1000L);
        SimpleDateFormat f = new SimpleDateFormat(AmoAccount.getInstance(mContext).getDateFormatPattern());
        return f.format(d);
    }

    @Override
    public String toString() {
        return "_id: " + _id + " id: " + id + " _element_id: " + _element_id + "\n" + "element_type: " + element_type + " note_type: " + note_type + " text: " + text + " last_modified: " + last_modified + " date_create: " + date_create + "\n" + "synced: " + synced + " deleted: " + deleted + " editable: " + editable;
    }

    /**
     * For notes known to the server (id > 0), text is read as JSON and its TEXT value is returned.
     * Any failure is swallowed and the raw text is kept, such as a null from getTextAsJSON or a
     * missing key. Local-only notes always return the raw text.
     */
    public String getText() {
        String text = this.text;
        try {
            if (this.id > 0) {
                text = this.getTextAsJSON().getString(JSON_TEXT);
            }
        } catch (Exception e) {
        }
        return text;
    }

    public String getTextAsHTML() {
        String text = getText();

        if (text != null) {
            String ret = "";
            Pattern p;
            Matcher m;
            // Ссылки
            p = Pattern.compile("\\(?\\b(https?://|ftps?://|www[.])[^ \r\n\t]*");
            m = p.matcher(text);
            // Marks the end of the previous match, so the text between links is copied over
            // unchanged.
            int last_end = 0;

            while (m.find()) {

                String link = m.group();
                boolean isWWW = link.startsWith("www");

                ret += text.substring(last_end, m.start()) + "<a href='" + (isWWW ? "http://" : "") + link + "'>" + link + "</a>";

                last_end = m.end();
            }

            // ret is non-empty only if at least one link matched. Otherwise the plain text is
            // returned as it is.
            if (ret.length() > 0) {
                ret += text.substring(last_end, text.length());
                return ret;
            }
        }
        return text;
    }

    public long getElementId() {
        return DbHelper.getInstance().getNote().getElementId(AmoNote.this);
    }

    @Override
    public void populate(JSONObject json) throws JSONException {
        // The switch below reads element_type, so that field must already hold this JSON's value.
        // A missing or zero element_id, or an unlisted type, leaves _element_id unchanged.
        super.populate(json);
        long el_id = json.optLong("element_id");
        if (el_id > 0) {
            switch (element_type) {
                // Contacts and companies are both looked up in the contact table.
                case AmoContact.TYPE_CONTACT:
                case AmoContact.TYPE_COMPANY:
                    //контакт
                    _element_id = DbHelper.getInstance().getContact().getInnerId(el_id);
                    break;
                case AmoLead.TYPE_LEAD:
                    //сделка
                    _element_id = DbHelper.getInstance().getLead().getInnerId(el_id);
                    break;
                case AmoTask.TYPE_TASK:
                    _element_id = DbHelper.getInstance().getTask().getInnerId(el_id);
                    break;
            }
        }
    }
}
